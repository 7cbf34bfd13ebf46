/*
 * Fetches one company record with a blocking GET of the vtm/company path under the server's base
 * URL, passing the VTM key as a query parameter. Every failure reaches the caller as an
 * IOException: an HTTP error or missing body, a reply whose code is absent or not 0, null data, or
 * unparsable JSON. Because execute blocks, Android requires this to run off the main thread.
 */
package company;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.io.IOException;

import app.di2.HttpClientModule;
import app.network.HttpClientCreator;
import http.HttpConfig;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/** Loads the taxi company record of a taxi service (VTM key) from the main server's company page. */
public final class CompanyApi {

    private static final OkHttpClient CLIENT =
            new HttpClientModule(new HttpClientCreator("COMPANY_API")).provideHttpClientBuilder().build();
    private static final Gson GSON = new Gson();

    private CompanyApi() {
    }

    public static TaxiCompanyTimestamped fetch(String vtmKey) throws IOException {
        HttpUrl url = HttpUrl.get(HttpConfig.getBaseUrl()).newBuilder("vtm/company")
                .addQueryParameter("vtm_key", vtmKey).build();
        Request request = new Request.Builder().url(url).get().build();
        // try-with-resources closes the response on every path, including the thrown errors.
        try (okhttp3.Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("company data not loaded: " + response.code());
            }
            JsonObject answer = GSON.fromJson(body.string(), JsonObject.class);
            if (answer == null || !answer.has("code") || answer.get("code").getAsInt() != 0) {
                throw new IOException("company data not loaded: " + answer);
            }
            // Only the reply's "data" member is mapped to the record.
            TaxiCompanyTimestamped result = GSON.fromJson(answer.get("data"), TaxiCompanyTimestamped.class);
            if (result == null) {
                throw new IOException("company data empty");
            }
            return result;
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
