/*
 * Scrolls the option list down to the scroll view's bottom coordinate; posted with a delay after
 * the focus listener appends a row.
 */
package com.torletro.you.dinbendon;

class DinBenDonScrollToBottomRunnable implements Runnable {
    final DinBenDonOptionFocusListener focusListener;

    DinBenDonScrollToBottomRunnable(DinBenDonOptionFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void run() {
        focusListener.activity.scrollView.scrollTo(0, focusListener.activity.scrollView.getBottom());
    }
}
