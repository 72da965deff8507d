/*
 * Handles focus on an option row. Focusing the last row appends a new empty row and scrolls down
 * after a delay, so there is always a spare row to type into; focus also highlights the row
 * number. Losing focus greys the number again only when the row is empty.
 */
package com.torletro.you.dinbendon;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;

class DinBenDonOptionFocusListener implements View.OnFocusChangeListener {
    final CreateDinBenDonOptionsActivity activity;
    final ImageView numberIcon;
    final TextView numberText;

    DinBenDonOptionFocusListener(CreateDinBenDonOptionsActivity activity, ImageView numberIcon, TextView numberText) {
        this.activity = activity;
        this.numberIcon = numberIcon;
        this.numberText = numberText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText editTextDescription = (EditText) v;
        if (hasFocus) {
            // The remove icon's tag holds this row's position, which renumberOptions keeps
            // current.
            int order = (Integer) numberIcon.getTag();
            // Only the last row adds a new one, and growth stops once the last row's position
            // reaches 100.
            if (order == (activity.optionViews.size() - 1) && order < 100) {
                //Add option view
                View newOptionView = activity.createOptionView(activity.optionViews.size(), false);
                activity.optionsContainer.addView(newOptionView);
                // Delayed by 1000 ms, which gives the added row time to be laid out before
                // scrolling.
                activity.scrollView.postDelayed(new DinBenDonScrollToBottomRunnable(this), 1000);
            }
            numberText.setSelected(hasFocus);
            numberText.setTextColor(activity.getResources().getColor(hasFocus ? R.color.text_highlighted : R.color.you_color_normal_gray));
        }
        else {
            if (editTextDescription.getText().toString().isEmpty()) {
                numberText.setSelected(false);
                numberText.setTextColor(activity.getResources().getColor(R.color.you_color_normal_gray));
            }
        }
    }
}
