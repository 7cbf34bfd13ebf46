package company;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import location.LocationProvider;
import preferences.PrefsStorage;
import settings.CompanySettings;

/**
 * The taxi company records, one per taxi service (VTM key), kept in memory and in the preferences
 * so the last one is at hand offline and at the next start. A record is stored under the service
 * chosen when it is put, with the address it was loaded from.
 */
public class CompanyCache {

    private static final String KEY_PREFIX = "taxi_company_";
    private static final String KEY_LAST = "taxi_company_last";
    private static final String FIELD_SOURCE = "source";

    private static final Map<TaxiCompanyTimestamped, String> SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Gson gson = new Gson();
    private final Map<String, TaxiCompanyTimestamped> records = new HashMap<>();
    private final CompanySettings settings = new CompanySettings();

    /** Tags a record with the address it was loaded from; it is stored with the record. */
    public static void setSource(TaxiCompanyTimestamped data, String uri) {
        if (data != null) {
            SOURCES.put(data, uri);
        }
    }

    public CompanySettings getSettings() {
        return settings;
    }

    public synchronized void put(TaxiCompanyTimestamped data) {
        if (data == null) {
            return;
        }
        String vtmKey = LocationProvider.getInstance().getVtmKey();
        String key = vtmKey == null ? "" : vtmKey;
        records.put(key, data);
        JsonObject json = gson.toJsonTree(data).getAsJsonObject();
        String source = SOURCES.get(data);
        if (source != null) {
            json.addProperty(FIELD_SOURCE, source);
        }
        PrefsStorage.putString(KEY_PREFIX + key, json.toString());
        PrefsStorage.putString(KEY_LAST, key);
    }

    /** The record of the service, from memory or the preferences; null when none was stored. */
    public synchronized TaxiCompanyTimestamped get(VtmInfo vtmInfo) {
        return vtmInfo == null ? null : load(vtmInfo.getKey() == null ? "" : vtmInfo.getKey());
    }

    /** The record put last, for whichever service. */
    public synchronized TaxiCompanyTimestamped getLast() {
        String key = PrefsStorage.getString(KEY_LAST);
        return key == null ? null : load(key);
    }

    private TaxiCompanyTimestamped load(String key) {
        TaxiCompanyTimestamped data = records.get(key);
        if (data != null) {
            return data;
        }
        String stored = PrefsStorage.getString(KEY_PREFIX + key);
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(stored).getAsJsonObject();
            data = gson.fromJson(json, TaxiCompanyTimestamped.class);
            if (data != null) {
                if (json.has(FIELD_SOURCE)) {
                    SOURCES.put(data, json.get(FIELD_SOURCE).getAsString());
                }
                records.put(key, data);
            }
            return data;
        } catch (JsonParseException | IllegalStateException e) {
            // an unreadable stored copy counts as none
            return null;
        }
    }
}
