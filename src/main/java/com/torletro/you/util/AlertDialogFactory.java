package com.torletro.you.util;

/** dialog.AlertDialogFactory under the name part of the tree uses. */
public class AlertDialogFactory extends com.torletro.you.dialog.AlertDialogFactory {
}
