/*
 * Records the clicked position in the template dialog as the activity's selected index; the choice
 * takes effect only when OK calls applySelectedTemplate. The chosen name is printed to standard
 * output.
 */
package com.torletro.you.dinbendon;

import android.content.DialogInterface;

class DinBenDonTemplateSelectListener implements DialogInterface.OnClickListener {

    final CreateDinBenDonOptionsActivity activity;

    DinBenDonTemplateSelectListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        activity.selectedTemplateIndex = item;
        String selectedText = activity.templateNames[item].toString();
        System.out.println("Selected position::" + selectedText);
    }
}
