package timeout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import app.auth.AuthManager;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import location.LocationProvider;
import logging.ErrorLogger;
import retrofit2.Response;

/**
 * The operator's news and actions: the items per city (from the server and from pushes), which
 * sections are on, and the per-city timeouts (seconds) the crews on the map are refreshed with.
 */
public class TimeoutPolicy {

    /** Crews are refreshed every 10 seconds where the operator set no timeout. */
    private static final long DEFAULT_TIMEOUT = 10;

    private static TimeoutPolicy instance;

    private final Gson gson = new Gson();
    private final Map<String, List<NewsItem>> newsByCity = new HashMap<>();
    private final Map<String, Long> timeouts = new HashMap<>();
    private boolean enabled;
    private boolean newsEnabled;
    private boolean actionsEnabled;
    private boolean showOnStart;

    public static synchronized TimeoutPolicy getInstance() {
        if (instance == null) {
            instance = new TimeoutPolicy();
        }
        return instance;
    }

    private static String authToken() {
        return AuthManager.getInstance().getPhone();
    }

    private static String vtmKey() {
        return LocationProvider.getInstance().getVtmKey();
    }

    private static JsonObject dataOf(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null ? response.body() : null;
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("no answer");
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /** Cities are given by name or as the city itself. */
    private static String cityName(Object city) {
        return city instanceof CityInfo ? ((CityInfo) city).getName() : String.valueOf(city);
    }

    private static boolean flag(JsonObject data, String name) {
        return data.has(name) && data.get(name).getAsBoolean();
    }

    /** The news of the city from the server; they replace those kept for it. */
    public Single<List<NewsItem>> loadNews(Object city) {
        return Single.fromCallable(() -> {
            JsonObject data = dataOf(ApiClient.getInstance().getNews(authToken(), vtmKey(), cityName(city)));
            List<NewsItem> news = new ArrayList<>();
            if (data.has("news") && data.get("news").isJsonArray()) {
                for (JsonElement element : data.getAsJsonArray("news")) {
                    news.add(gson.fromJson(element, NewsItem.class));
                }
            }
            synchronized (this) {
                newsEnabled = flag(data, "news_enabled");
                actionsEnabled = flag(data, "actions_enabled");
                showOnStart = flag(data, "show_on_start");
                newsByCity.put(cityName(city), news);
            }
            return news;
        });
    }

    /** The refresh timeouts per city; answers the cities they were given for. */
    public Single<List<String>> loadTimeouts() {
        return Single.fromCallable(() -> {
            JsonObject data = dataOf(ApiClient.getInstance().getNewsTimeouts(authToken(), vtmKey()));
            List<String> cities = new ArrayList<>();
            synchronized (this) {
                enabled = flag(data, "enabled");
                timeouts.clear();
                if (data.has("timeouts") && data.get("timeouts").isJsonArray()) {
                    for (JsonElement element : data.getAsJsonArray("timeouts")) {
                        JsonObject entry = element.getAsJsonObject();
                        String city = entry.get("city").getAsString();
                        timeouts.put(city, entry.get("timeout").getAsLong());
                        cities.add(city);
                    }
                }
            }
            return cities;
        });
    }

    /** Seconds between refreshes of the crews in the city. */
    public synchronized long getTimeout(Object city) {
        Long timeout = timeouts.get(cityName(city));
        return timeout != null && timeout > 0 ? timeout : DEFAULT_TIMEOUT;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isNewsEnabled() {
        return newsEnabled;
    }

    public synchronized boolean isActionsEnabled() {
        return actionsEnabled;
    }

    public synchronized boolean isNewsSectionEnabled() {
        return newsEnabled || actionsEnabled;
    }

    /** The news open on start: the operator asks for it and there are unread news in the city. */
    public synchronized boolean shouldShowNews() {
        return showOnStart && isNewsSectionEnabled()
                && getUnreadNewsCount(LocationProvider.getInstance().getCurrentCity()) > 0;
    }

    public synchronized long getUnreadNewsCount(Object city) {
        List<NewsItem> news = newsByCity.get(cityName(city));
        long count = 0;
        if (news != null) {
            for (NewsItem item : news) {
                if (!item.isWasRead()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A news item sent in a push ("id", "vtm_key", "header", "body", "picture_url"); null without an id. */
    public NewsItem parseNewsItem(Map data) {
        if (data == null || data.get("id") == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        for (String name : new String[]{"id", "vtm_key", "header", "body", "picture_url"}) {
            Object value = data.get(name);
            if (value != null) {
                json.addProperty(name, String.valueOf(value));
            }
        }
        try {
            return gson.fromJson(json, NewsItem.class);
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /** Keeps the item at the head of the current city's news (replacing one with its id). */
    public synchronized void addNewsItem(NewsItem item) {
        String city = cityName(LocationProvider.getInstance().getCurrentCity());
        List<NewsItem> news = newsByCity.get(city);
        if (news == null) {
            news = new ArrayList<>();
            newsByCity.put(city, news);
        }
        news.removeIf(known -> known.getItemId() == item.getItemId());
        news.add(0, item);
    }

    /** Tells the server the item reached the device (in the background; a failure is logged). */
    public void markNewsReceived(long itemId, String vtmKey) {
        Completable.fromAction(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("id", itemId);
            body.addProperty("vtm_key", vtmKey);
            dataOf(ApiClient.getInstance().markNewsReceived(authToken(), body));
        }).subscribeOn(Schedulers.io()).subscribe(() -> { }, ErrorLogger.getInstance()::logError);
    }

    public synchronized void clear() {
        newsByCity.clear();
        timeouts.clear();
        enabled = false;
        newsEnabled = false;
        actionsEnabled = false;
        showOnStart = false;
    }
}
