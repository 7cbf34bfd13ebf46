package com.zenrenix.taxophone.provider.polls_provider.internal;

import android.text.TextUtils;

import preferences.PrefsStorage;

import location.LocationProvider;

public abstract class ComingStatusStorage {
    private static String programKey;

    private static boolean loadProgramKey() {
        programKey = LocationProvider.getInstance().getProgramKey();
        if (programKey == null || programKey.isEmpty()) {
            programKey = PrefsStorage.getString("LastProgramKey");
        }

        return !TextUtils.isEmpty(programKey);
    }

    public static long getComingStatus() {
        return loadProgramKey() ? PrefsStorage.getLong("i_am_coming_status " + programKey, 0L) : 0L;
    }

    /**
     * poolId is checked only for emptiness and is not part of the key, so one status per program
     * key is removed.
     */
    public static void clearComingStatus(String poolId) {
        if (!TextUtils.isEmpty(poolId) && loadProgramKey()) {
            PrefsStorage.remove("i_am_coming_status " + programKey);
        }
    }

    public static void setComingStatus(long statusId) {
        if (loadProgramKey()) {
            PrefsStorage.putLong("i_am_coming_status " + programKey, statusId);
        }
    }
}
