package com.torletro.you.activity;

import com.torletro.you.BaseActivity;

/** E-mail sign-up, opened from phone sign-up for a result; its own content is not part of this program. */
public class BindEmailActivity extends BaseActivity {
    public static int Child_CODE = 1;
}
