package com.torletro.you.activity.ulauncher;

public class ULauncherActivity extends com.torletro.you.BaseActivity {}
