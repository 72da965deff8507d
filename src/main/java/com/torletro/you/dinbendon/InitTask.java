package com.torletro.you.dinbendon;

/**
 * Shows the topic's stored comments: the name DinBenDonContentActivity starts it by, for the body
 * in DinBenDonContentActivity$21.
 */
class InitTask extends DinBenDonContentActivity$21 {
    /**
     * Adds nothing: all its behavior comes from DinBenDonContentActivity$21.
     */
    InitTask(DinBenDonContentActivity activity) {
        super(activity);
    }
}
