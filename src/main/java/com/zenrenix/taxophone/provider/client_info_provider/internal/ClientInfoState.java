package com.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The settings the server sends with the client list (restrictions, balance, sync, the menu's
 * features), kept until the next load.
 */
public final class ClientInfoState {

    private static volatile JsonObject settings = new JsonObject();
    private static volatile boolean loaded;

    private ClientInfoState() {
    }

    static void apply(JsonObject newSettings) {
        settings = newSettings != null ? newSettings : new JsonObject();
    }

    static void setLoaded(boolean value) {
        loaded = value;
    }

    public static void reset() {
        settings = new JsonObject();
        loaded = false;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isUnrestricted() {
        return !flag("restricted", false);
    }

    public static double getBalance() {
        JsonElement value = settings.get("balance");
        return value == null || value.isJsonNull() ? 0.0 : value.getAsDouble();
    }

    public static boolean isSyncEnabled() {
        return flag("sync_enabled", false);
    }

    /** A feature the server switches on or off for the client: "qr_code", "achievements" ... */
    public static boolean isFeatureEnabled(String name) {
        return flag(name + "_enabled", false);
    }

    public static String getString(String name) {
        JsonElement value = settings.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(String name, boolean fallback) {
        JsonElement value = settings.get(name);
        return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
    }
}
