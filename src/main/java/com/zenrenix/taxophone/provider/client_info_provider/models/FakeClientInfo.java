package com.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * Stands for a client where none is known (or where only an id is carried): every setting at its
 * default, so nothing is allowed beyond what a plain individual client gets.
 */
public class FakeClientInfo extends ClientInfo {

    public FakeClientInfo() {
        super();
    }
}
