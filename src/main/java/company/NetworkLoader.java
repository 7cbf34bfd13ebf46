package company;

import com.google.gson.JsonObject;

import java.io.IOException;

import api.ApiClient;
import app.auth.AuthManager;
import retrofit2.Response;

/**
 * Asks the taxi company's dispatcher to call the client back (TaxiCompanyRepository.loadAsync,
 * before the screens show the wait for the call). A reply other than code 0 is an IOException.
 */
public class NetworkLoader {

    public void load(int clientId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("client_id", clientId);
        body.addProperty("to", "dispatcher");
        Response<JsonObject> response = ApiClient.getInstance().requestCallBack(AuthManager.getInstance().getPhone(), body);
        JsonObject reply = response == null ? null : response.body();
        if (reply == null || !reply.has("code") || reply.get("code").getAsInt() != 0) {
            throw new IOException("call back not requested");
        }
    }
}
