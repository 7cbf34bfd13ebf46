package config;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import location.LocationProvider;
import preferences.PrefsStorage;
import retrofit2.Response;

/**
 * The taxi service's configuration: the switches and values the operator set for the chosen city
 * (keys such as "allow_choose_crew" or "crew_display_radius"), with the customization read from
 * them. It is loaded from the server for a VTM and kept in the preferences, so the last one is at
 * hand at the next start. An absent key reads as false, 0 or empty.
 */
public class ConfigStore {

    private static final String KEY_SETTINGS = "config_store_settings";
    private static final String KEY_VTM = "config_store_vtm";

    private static ConfigStore instance;

    private final Gson gson = new Gson();
    private final BehaviorSubject<Customization> customizationSubject = BehaviorSubject.create();

    private JsonObject settings;
    private Customization customization;
    private String vtmKey;

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public static ConfigStore instance() {
        return getInstance();
    }

    private ConfigStore() {
        String stored = PrefsStorage.getString(KEY_SETTINGS);
        if (stored != null && !stored.isEmpty()) {
            try {
                apply(JsonParser.parseString(stored).getAsJsonObject(), PrefsStorage.getString(KEY_VTM));
            } catch (RuntimeException ignored) {
                // an unreadable stored copy is dropped; the next load replaces it
            }
        }
    }

    private synchronized void apply(JsonObject data, String forVtm) {
        settings = data;
        vtmKey = forVtm;
        customization = gson.fromJson(data, Customization.class);
    }

    /**
     * Whether the held configuration is missing, belongs to another taxi service or has another timestamp than the one
     * the service's info carries (the operator changed it).
     */
    public static boolean isOutdated(Customization cache, VtmInfo vtmInfo) {
        if (cache == null || vtmInfo == null) {
            return true;
        }
        String held = getInstance().vtmKey;
        return held == null || !held.equals(vtmInfo.getKey())
                || getInstance().getDouble("timestamp") != vtmInfo.getSettingsTimestamp();
    }

    public Customization getCache() {
        return customization;
    }

    public void setCacheType(CacheableData.CacheDataType cacheType) {
        Customization current = customization;
        if (current != null) {
            current.setCacheType(cacheType);
            customizationSubject.onNext(current);
        }
    }

    /** Loads the configuration of the chosen service, keeps it and hands it to the observers. */
    public Completable loadCustomization() {
        return Completable.fromAction(() -> {
            String key = LocationProvider.getInstance().getVtmKey();
            Response<JsonObject> response = ApiClient.getInstance().getOrderSettings(AuthManager.getInstance().getPhone(), key);
            JsonObject data = dataOf(response);
            apply(data, key);
            PrefsStorage.putString(KEY_SETTINGS, data.toString());
            PrefsStorage.putString(KEY_VTM, key);
            customization.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
            customizationSubject.onNext(customization);
        });
    }

    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(String.valueOf(-1000));
        }
        JsonObject body = response.body();
        int code = body.has("code") ? body.get("code").getAsInt() : -1000;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        return body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
    }

    public Customization getCustomization() {
        return customization;
    }

    /** The customization each time it is loaded or re-marked (the last one first). */
    public Observable<Customization> customizationObservable() {
        return customizationSubject;
    }

    public Observable<Customization> getCustomizationData() {
        return customizationSubject;
    }

    /** Forgets the configuration, here and in the preferences. */
    public synchronized void clear() {
        settings = null;
        customization = null;
        vtmKey = null;
        PrefsStorage.remove(KEY_SETTINGS);
        PrefsStorage.remove(KEY_VTM);
    }

    // --- Values ---

    private synchronized JsonElement value(String key) {
        if (settings == null || key == null || !settings.has(key) || settings.get(key).isJsonNull()) {
            return null;
        }
        return settings.get(key);
    }

    public boolean getBoolean(String key) {
        JsonElement value = value(key);
        try {
            return value != null && value.isJsonPrimitive()
                    && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsInt() != 0);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int getInt(String key) {
        JsonElement value = value(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public double getDouble(String key) {
        JsonElement value = value(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0.0;
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    public String getString(String key) {
        JsonElement value = value(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** The objects of a list value. */
    public ArrayList<JsonObject> getList(String key) {
        ArrayList<JsonObject> list = new ArrayList<>();
        JsonElement value = value(key);
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(element != null && element.isJsonObject() ? element.getAsJsonObject() : null);
            }
        }
        return list;
    }

    /** The texts of a list value. */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        JsonElement value = value(key);
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (JsonElement element : array) {
                if (element != null && element.isJsonPrimitive()) {
                    list.add(element.getAsString());
                }
            }
        }
        return list;
    }
}
