package http;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the app's servers are. The addresses are settings, never fixed in code: each one is read
 * from the "taxophone_http" preferences (written by the start or a test through setServerUrl), or
 * from the JVM property "taxophone.server.url". A server without its own address (geo, payment
 * gate, map services) uses the main one. The push server's address and port are resources
 * (push_address, push_port) the build writes from its settings.
 */
public class HttpConfig {

    public static final String PREFERENCES = "taxophone_http";
    public static final String MAIN = "server_url";
    public static final String TM_GEO = "tm_geo_url";
    public static final String PAYMENT_GATE = "payment_gate_url";
    public static final String YANDEX = "yandex_url";
    public static final String DOUBLE_GIS = "double_gis_url";
    public static final String SYSTEM_PROPERTY = "taxophone.server.url";

    private static Context appContext;

    private final Context context;

    /** Built once when the graph is built; remembers the application context for the readers. */
    public HttpConfig(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = this.context;
    }

    public Context getContext() {
        return context;
    }

    /** The application context remembered when the graph was built (null before). */
    public static Context appContext() {
        return appContext;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setServerUrl(Context context, String key, String url) {
        init(context);
        preferences().edit().putString(key, url).apply();
    }

    public static void setServerUrl(Context context, String url) {
        setServerUrl(context, MAIN, url);
    }

    /** The main server's address with a trailing slash, as Retrofit needs it. */
    public static String getBaseUrl() {
        return getBaseUrl(MAIN);
    }

    /**
     * The address stored under the given key, else the main one. Throws when no address was set:
     * there is no built-in default.
     */
    public static String getBaseUrl(String key) {
        String url = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            url = prefs.getString(key, null);
            if (isEmpty(url)) {
                url = prefs.getString(MAIN, null);
            }
        }
        if (isEmpty(url)) {
            url = System.getProperty(SYSTEM_PROPERTY);
        }
        if (isEmpty(url)) {
            throw new IllegalStateException("The server address is not set (" + PREFERENCES + "/" + MAIN
                    + " or -D" + SYSTEM_PROPERTY + ")");
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static SharedPreferences preferences() {
        return appContext == null ? null : appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
