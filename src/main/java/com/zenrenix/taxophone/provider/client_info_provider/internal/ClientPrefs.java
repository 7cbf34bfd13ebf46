package com.zenrenix.taxophone.provider.client_info_provider.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * The signed-in user's stored details (phone, e-mail, login and password) in the "client_info"
 * preferences.
 */
public final class ClientPrefs {

    private static final String FILE = "client_info";
    private static final String PHONE = "user_phone";
    private static final String EMAIL = "user_email";
    private static final String LOGIN = "user_login";
    private static final String PASSWORD = "user_password";
    private static final String EMPLOYEE_IDS = "employee_ids";
    private static final String PHOTO_TIME = "photo_time";
    private static final String PHOTO = "photo";

    private ClientPrefs() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void setUserPhone(String phone) {
        prefs().edit().putString(PHONE, phone).putString(LOGIN, phone).apply();
    }

    public static void setUserEmail(String email) {
        prefs().edit().putString(EMAIL, email).apply();
    }

    /** The login is the phone the user signed in with. */
    public static String getUserLogin() {
        return prefs().getString(LOGIN, null);
    }

    public static String getUserPassword() {
        return prefs().getString(PASSWORD, null);
    }

    public static void setPhotoTime(String time) {
        prefs().edit().putString(PHOTO_TIME, time).apply();
    }

    public static void setPhoto(String photo) {
        prefs().edit().putString(PHOTO, photo).apply();
    }

    /** Remembers the employee id of a client the user selected. */
    public static void addEmployeeId(int employeeId) {
        Set<String> ids = new HashSet<>(prefs().getStringSet(EMPLOYEE_IDS, new HashSet<>()));
        ids.add(String.valueOf(employeeId));
        prefs().edit().putStringSet(EMPLOYEE_IDS, ids).apply();
    }

    public static List<Integer> getEmployeeIds() {
        List<Integer> ids = new ArrayList<>();
        for (String id : prefs().getStringSet(EMPLOYEE_IDS, new HashSet<>())) {
            ids.add(Integer.valueOf(id));
        }
        Collections.sort(ids);
        return ids;
    }

    /** Forgets the settings the server sent with the client list. */
    public static void resetSettings() {
        ClientInfoState.reset();
    }

    /** Forgets everything stored about the signed-in user. */
    public static void clearSession() {
        prefs().edit().clear().apply();
        ClientInfoState.reset();
    }
}
