package com.torletro.you.activity;

/** A country of the sign-up list (assets/data/countriesCode.xml): region id, calling code and shown name. */
class CountryCode {
    String id;
    String code;
    String name;

    /**
     * Leaves all three fields null; the adapter's sort and lookup need name and id set.
     */
    CountryCode(RegistrationPhoneActivity activity) {
    }
}
