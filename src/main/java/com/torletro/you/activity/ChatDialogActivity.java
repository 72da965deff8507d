package com.torletro.you.activity;

import com.torletro.you.BaseActivity;

/** The chat screen (chat lane); only its name here, until that lane's class lands. */
public class ChatDialogActivity extends BaseActivity {
}
