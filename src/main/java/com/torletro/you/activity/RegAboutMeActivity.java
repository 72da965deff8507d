package com.torletro.you.activity;

import com.torletro.you.BaseActivity;

/** A step of sign-up that the sign-up screens open; its own content is not part of this program. */
public class RegAboutMeActivity extends BaseActivity {
}
