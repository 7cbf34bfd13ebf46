package com.zenrenix.taxophone.provider.core.models;

/** An item shown by a name that the server sends in the app's language. */
public interface Translatable {

    String getName();
}
