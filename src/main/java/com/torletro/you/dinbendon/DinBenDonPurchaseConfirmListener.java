/*
 * OK button of the template dialog: it applies the template held in selectedTemplateIndex and
 * shows a toast naming the checked entries. The loop joins every checked item with commas, though
 * single choice allows at most one; the template that is loaded comes from the activity field, not
 * from this list.
 */
package com.torletro.you.dinbendon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Toast;

class DinBenDonPurchaseConfirmListener implements DialogInterface.OnClickListener {
    final CreateDinBenDonOptionsActivity activity;

    DinBenDonPurchaseConfirmListener(CreateDinBenDonOptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        AlertDialog alert = (AlertDialog) dialog;
        ListView listView = alert.getListView();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)){
                if (sb.length() > 0) sb.append(",");
                Object selectedItem = listView.getItemAtPosition(i);
                sb.append(selectedItem);
            }
        }
        activity.applySelectedTemplate();
        Toast.makeText(activity.getApplicationContext(), "Selected digit:" + sb.toString(), Toast.LENGTH_SHORT).show();
    }
}
