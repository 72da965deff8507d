/*
 * Rebuilds the option rows from the parsed template texts on the UI thread. It clears every row
 * and optionViews, adds one prefilled row per text up to 100, adds one empty row while fewer than
 * 100 rows exist, and then recomputes Post. For example, three texts give filled rows 1 to 3 and
 * an empty row 4.
 */
package com.torletro.you.dinbendon;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;

class DinBenDonOptionsRefresher implements Runnable {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonOptionsRefresher(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.optionsContainer.removeAllViews();
        activity.optionViews.clear();
        for (int i = 0; i < activity.optionTexts.size() ; ++i) {
            // Texts past the hundredth stay in optionTexts but get no row.
            if (i < 100) {
                View v = activity.createOptionView(i, false);
                EditText editTextDescription = (EditText) v.findViewById(R.id.editTextDescription);
                TextView textViewNumber = (TextView) v.findViewById(R.id.textViewNumber);
                ImageView imageViewRightIcon = (ImageView) v.findViewById(R.id.imageViewRightIcon);
                imageViewRightIcon.setTag(i);

                if(activity.optionTexts.get(i) != null){
                    textViewNumber.setText(String.valueOf(i+1));
                    // Setting the text fires the row's text watcher, which shows the remove icon
                    // and updates Post as each row is filled.
                    editTextDescription.setText(activity.optionTexts.get(i));

                    if (imageViewRightIcon != null && !editTextDescription.getText().toString().isEmpty())
                        imageViewRightIcon.setVisibility(View.VISIBLE);
                }

                activity.optionsContainer.addView(v, i);
            }
        }
        if(activity.optionsContainer.getChildCount() < 100){
            View v = activity.createOptionView (activity.optionTexts.size(), false);
            activity.optionsContainer.addView(v);
        }

        activity.updatePostButton();
    }
}
