/*
 * Creates the Retrofit service for the push API. The constructor obtains the OkHttp builder
 * through DialogComponent2, with a PushHttpClientModule wrapping a PushClientFactory.
 * createService then builds a client from that builder, adds Gson conversion and uses a base URL
 * made from the push address, port and API version string resources.
 */
package push.api;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.push.PushApiService;

import okhttp3.OkHttpClient;

import javax.inject.Inject;

import app.di.DialogComponent2;

import app.di2.PushHttpClientModule;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PushApiProvider {

    @Inject
    OkHttpClient.Builder client;

    public PushApiProvider() {
        injectDependencies();
    }

    private void injectDependencies() {
        DialogComponent2.builder()
                .pushHttpClientModule(new PushHttpClientModule
                        (new PushClientFactory()))
                .build()
                .inject(this);
    }

    private String buildBaseUrl() {
        Context context = TaxophoneApplication.instance();
        return  String.format("%1$s:%2$s/api/%3$s/",
                context.getString(R.string.push_address),
                context.getString(R.string.push_port),
                context.getString(R.string.push_api_version)
        );
    }

    /**
     * Returns null when the builder was never injected. Each call builds a new OkHttpClient from
     * the shared builder.
     */
    public PushApiService createService() {
        if (client != null) {
            Retrofit retro = new Retrofit.Builder()
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(buildBaseUrl()).build();

            return retro.create(PushApiService.class);
        }
        return null;
    }
}
