/*
 * Removes the tapped row by the position stored in its icon's tag, from both the container and
 * optionViews, then renumbers so later rows shift down. If fewer than three rows remain, an empty
 * one is appended: removing row 2 of 3 leaves two rows and adds a new third.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonRemoveOptionListener implements View.OnClickListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonRemoveOptionListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int order = (Integer)v.getTag();
        activity.optionsContainer.removeViewAt(order);
        activity.optionViews.remove(order);
        activity.renumberOptions();
        int count = activity.optionsContainer.getChildCount();

        if (count < 3) {
            View newOptionView = activity.createOptionView(count, false);
            activity.optionsContainer.addView(newOptionView);
        }
    }
}
