package company;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/** Loads a taxi company record (JSON) from the address the taxi service gives for it. */
public final class CompanyApi {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private CompanyApi() {
    }

    public static TaxiCompanyTimestamped fetch(String uri) throws IOException {
        Request request = new Request.Builder().url(uri).get().build();
        try (okhttp3.Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("company data not loaded: " + response.code());
            }
            TaxiCompanyTimestamped result = GSON.fromJson(body.string(), TaxiCompanyTimestamped.class);
            if (result == null) {
                throw new IOException("company data empty");
            }
            return result;
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
