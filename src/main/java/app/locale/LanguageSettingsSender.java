/*
 * Sends the chosen language to the server through the API client, using the current session key
 * and a body shaped as {"options":{"language":code}}.
 */
package app.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import api.ApiClient;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Completable;

public abstract class LanguageSettingsSender {

    private static JsonObject buildOptionsBody(Language language) {
        JsonObject options = new JsonObject();
        options.add("language", new JsonPrimitive(language.getLocaleCode()));
        JsonObject body = new JsonObject();
        body.add("options", options);
        return body;
    }

    private static void sendOptions(String sessionKey, JsonObject body) {
        postOptions(sessionKey, body);
    }

    /**
     * The session key and the body are read when this method is called, not at subscription. The
     * request runs on subscription, on whatever scheduler the subscriber picks.
     */
    public static Completable submitLanguage(Language language) {
        String sessionKey = ApplicationProvider.getInstance().getSessionKey();
        final JsonObject requestOptionsJsonObject = buildOptionsBody(language);
        return Completable.fromAction(
                () -> sendOptions(sessionKey, requestOptionsJsonObject)
        );
    }

    /**
     * Every Throwable is caught and logged here and not rethrown, so the Completable from
     * submitLanguage completes even when the request fails.
     */
    private static void postOptions(String sessionKey, JsonObject requestOptionsJsonObject) {
        try {
            ApiClient.instance().sendRequest(sessionKey, requestOptionsJsonObject);
        } catch (Throwable e) {
            ErrorLogger.getInstance().logError(e);
        }
    }
}
