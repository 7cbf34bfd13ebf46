/*
 * Reads from the shared config whether a code, fingerprint or face check is required, and the list
 * of video settings.
 */
package app.prefs;

import java.util.ArrayList;

import config.ConfigStore;

public abstract class SecuritySettings {

    public static boolean isAuthRequired() {
        return ConfigStore.instance().getBoolean("require_code_or_fingerprint_or_face_id");
    }

    public static ArrayList getVideoSettings() {
        return ConfigStore.instance().getList("video_settings");
    }
}
