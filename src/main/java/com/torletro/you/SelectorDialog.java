package com.torletro.you;

public class SelectorDialog extends android.app.Dialog { public SelectorDialog(android.content.Context c, int t) { super(c, t); } }
