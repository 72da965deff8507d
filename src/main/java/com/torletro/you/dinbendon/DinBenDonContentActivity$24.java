/*
 * Empties the message input and then collapses it.
 */
package com.torletro.you.dinbendon;

class DinBenDonContentActivity$24 implements Runnable {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$24(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.messageInput.clear();
        this.activity.messageInput.collapse();
    }
}
