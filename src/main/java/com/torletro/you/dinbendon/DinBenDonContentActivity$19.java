/*
 * UI runnable that ends a poll option row's busy state. It hides the progress view while keeping
 * its space, and shows the given status text in its place.
 */
package com.torletro.you.dinbendon;

import android.view.View;

class DinBenDonContentActivity$19 implements Runnable {
    final DinBenDonContentActivity activity;
    final PollOptionViewHolder holder;
    final String text;

    DinBenDonContentActivity$19(DinBenDonContentActivity activity, PollOptionViewHolder holder, String text) {
        this.activity = activity;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public void run() {
        this.holder.progressView.setVisibility(View.INVISIBLE);
        this.holder.statusText.setVisibility(View.VISIBLE);
        this.holder.statusText.setText(this.text);
    }
}
