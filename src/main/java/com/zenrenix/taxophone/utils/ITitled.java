package com.zenrenix.taxophone.utils;

/**
 * An item shown under a title.
 */
public interface ITitled {

    String getTitle();
}
