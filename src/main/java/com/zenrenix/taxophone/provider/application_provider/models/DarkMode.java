package com.zenrenix.taxophone.provider.application_provider.models;

/**
 * The colour mode the user chose: the light theme, the dark one, or the system's. The preferences
 * store the ordinal, so the order of the constants must stay.
 */
public enum DarkMode {
    WHITE,
    DARK,
    SYSTEM
}
