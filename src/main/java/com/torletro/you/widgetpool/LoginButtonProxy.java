package com.torletro.you.widgetpool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The Facebook sign-in button of the sign-up screen; FacebookLoginHelper handles its clicks. */
public class LoginButtonProxy extends Button {
    public LoginButtonProxy(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so the button can be declared in XML.
     */
    public LoginButtonProxy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
