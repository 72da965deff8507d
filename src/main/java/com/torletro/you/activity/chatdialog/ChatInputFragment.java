package com.torletro.you.activity.chatdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torletro.U.R;

/**
 * The text input at the bottom of a chat or topic screen: a text field and a send button. It tells
 * its ChatActionListener what the user types and sends; after a send the field is emptied.
 */
public class ChatInputFragment extends Fragment {
    private ChatActionListener listener;
    private EditText inputText;

    public void setActionListener(ChatActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_input, container, false);
        inputText = (EditText) view.findViewById(R.id.chatInputText);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made before setActionListener go unreported, and no later catch-up call
                // is made.
                if (listener == null) {
                    return;
                }
                // Every edit reports the whole text again, so one message typed letter by letter
                // gives one call per letter.
                if (s.length() > 0) {
                    listener.onTypingTextComment(inputText, s.toString());
                } else {
                    listener.onFinishTypingComment(inputText);
                }
            }
        });
        view.findViewById(R.id.chatInputSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Always false for textTooLong and image: this input checks no length and
                    // attaches no image.
                    listener.onSendClicked(v, getInputText(), false, false);
                }
                // Emptied after the listener has read the text. The empty text also fires
                // afterTextChanged, so a send is followed by onFinishTypingComment.
                inputText.setText("");
            }
        });
        return view;
    }

    public String getInputText() {
        // Before onCreateView there is no field, and the text reads as empty.
        return inputText == null ? "" : inputText.getText().toString();
    }

    /**
     * forceNoText empties the input, forceResetEntireInput empties and collapses it; with both false
     * it stays as it is. This input never locks, so forceUnlock has nothing to undo.
     */
    public void setInputState(boolean forceUnlock, boolean forceNoText, boolean forceResetEntireInput) {
        // Before the view exists there is nothing to reset.
        if (inputText == null) {
            return;
        }
        // forceResetEntireInput implies emptying, even when forceNoText is false.
        if (forceNoText || forceResetEntireInput) {
            inputText.setText("");
        }
        if (forceResetEntireInput) {
            collapse();
        }
    }

    /** Takes the focus from the input and hides the keyboard. */
    public void collapse() {
        if (inputText == null) {
            return;
        }
        inputText.clearFocus();
        InputMethodManager imm = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }
}
