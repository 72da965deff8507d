/*
 * Fills a fixed layout from the launching intent's extras and closes itself on one button,
 * returning nothing to the caller.
 */
package com.torletro.you.rtc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.friends.Group;

/** Tells why a call to the peer (extra "Group") did not happen (extra "type", an ErrorType's name). */
public class RTCErrorActivity extends BaseActivity {
    public enum ErrorType { CALLEE_IS_BUSY, UNABLE_TO_REACH, UNABLE_MAKE_CALL, NOT_SUPPORT_VERSION }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtc_error);
        // When the "Group" extra is missing, the name field is shown blank.
        Group group = getIntent().getParcelableExtra("Group");
        ((TextView) findViewById(R.id.name)).setText(group != null ? group.displayName : "");
        int message;
        // The "type" extra must be exactly an ErrorType's name; a null or any other string makes
        // valueOf throw here in onCreate.
        switch (ErrorType.valueOf(getIntent().getStringExtra("type"))) {
            case CALLEE_IS_BUSY:
                message = R.string.rtc_error_callee_is_busy;
                break;
            case UNABLE_TO_REACH:
                message = R.string.rtc_error_unable_to_reach;
                break;
            case NOT_SUPPORT_VERSION:
                message = R.string.rtc_error_not_support_version;
                break;
            // Covers UNABLE_MAKE_CALL, the only constant without a case of its own.
            default:
                message = R.string.rtc_error_unable_make_call;
                break;
        }
        ((TextView) findViewById(R.id.message)).setText(message);
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
