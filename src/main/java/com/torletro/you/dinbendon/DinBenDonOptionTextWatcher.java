/*
 * Keeps a row's decoration in step with its text. Any text shows numberIcon, the row's right icon
 * that removes it, and highlights the number; empty text hides the icon and greys the number.
 * Every change recounts the filled rows to enable or disable Post.
 */
package com.torletro.you.dinbendon;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;

class DinBenDonOptionTextWatcher implements TextWatcher {
    final CreateDinBenDonOptionsActivity activity;
    final ImageView numberIcon;
    final TextView numberText;

    DinBenDonOptionTextWatcher(CreateDinBenDonOptionsActivity activity, ImageView numberIcon, TextView numberText) {
        this.activity = activity;
        this.numberIcon = numberIcon;
        this.numberText = numberText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // INVISIBLE rather than GONE keeps the space of the row's layout when the icon hides.
        numberIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        numberText.setSelected(s.length() > 0);
        numberText.setTextColor(activity.getResources().getColor(s.length() > 0 ? R.color.text_highlighted : R.color.you_color_normal_gray));
        activity.updatePostButton();
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
