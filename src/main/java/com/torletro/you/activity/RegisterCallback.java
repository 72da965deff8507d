package com.torletro.you.activity;

/** The answer to user.register: RegistrationPhoneActivity$9 is its body. */
class RegisterCallback extends RegistrationPhoneActivity$9 {
    /**
     * It adds nothing to its superclass; the activity and useTWServer pass straight through.
     */
    RegisterCallback(RegistrationPhoneActivity activity, boolean useTWServer) {
        super(activity, useTWServer);
    }
}
