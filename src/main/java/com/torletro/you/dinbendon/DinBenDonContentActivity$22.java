/*
 * Shows the selector dialog. The selectorDialog field must already be set when this runs.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$22 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$22(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.selectorDialog.show();
    }
}
