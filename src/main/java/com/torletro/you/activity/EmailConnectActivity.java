package com.torletro.you.activity;

/** Linking another e-mail (registerType 2): the e-mail screen, BindEmailActivity, under its other name. */
public class EmailConnectActivity extends BindEmailActivity {
}
