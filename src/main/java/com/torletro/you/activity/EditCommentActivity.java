/*
 * Shows a comment text field and hands the typed text back to the calling activity. The back
 * button hides the keyboard and finishes without calling setResult, so the caller gets
 * Activity.RESULT_CANCELED. The complete button returns the text under the "commentText" extra
 * with RESULT_OK. The keyboard opens whenever the field gains focus.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.utility.UiUtils;

public class EditCommentActivity extends BaseActivity {
    private EditText commentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);

        // The listener fields are initialized before onCreate runs, so they are non-null here.
        findViewById(R.id.topBarBackBtn).setOnClickListener(backListener);
        findViewById(R.id.topBarCompleteBtn).setOnClickListener(completeListener);

        commentInput = (EditText) findViewById(R.id.commentEditTextView);
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the keyboard, and losing focus leaves it as it is.
                if (hasFocus) {
                    UiUtils.setSoftKeyboardVisible(getActivity(), true);
                }
            }
        });
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The keyboard is hidden before finish so it does not stay open over the previous
            // screen.
            UiUtils.setSoftKeyboardVisible(getActivity(), false);
            finish();
        }
    };

    private View.OnClickListener completeListener = new View.OnClickListener() {
        public void onClick(View v) {
            sendResult();
        }
    };

    final void sendResult() {
        UiUtils.setSoftKeyboardVisible(getActivity(), false);
        Intent resultIntent = new Intent();
        // An empty field still returns RESULT_OK, with an empty string.
        resultIntent.putExtra("commentText", commentInput.getText().toString());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Lets the anonymous listeners pass this activity where `this` would refer to the listener.
     */
    final Activity getActivity() {
        return this;
    }
}
