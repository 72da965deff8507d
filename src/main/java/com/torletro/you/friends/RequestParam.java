package com.torletro.you.friends;

import org.apache.http.NameValuePair;

/**
 * One form field of a server call. It is a NameValuePair, so the lists FriendApi's callers build
 * from BasicNameValuePair go to the same ApiClient calls.
 */
public class RequestParam implements NameValuePair {
    private final String name;
    private final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        // May be null; encode then leaves the field out of the form.
        return value;
    }
}
