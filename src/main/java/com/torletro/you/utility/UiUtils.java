package com.torletro.you.utility;

/** CLUtility under the name part of the tree uses. */
public class UiUtils extends CLUtility {
}
