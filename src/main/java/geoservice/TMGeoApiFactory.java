package geoservice;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import java.util.concurrent.TimeUnit;

import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the TMGeoserviceApiService against the address set under HttpConfig.TM_GEO.
 */
public class TMGeoApiFactory {

    /** The client builder an injector gave this factory; without one a plain client is built. */
    public OkHttpClient.Builder httpClient;

    public TMGeoserviceApiService create() {
        OkHttpClient client = httpClient != null ? httpClient.build() : new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.TM_GEO))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(TMGeoserviceApiService.class);
    }
}
