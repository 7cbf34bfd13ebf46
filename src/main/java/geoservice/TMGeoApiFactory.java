package geoservice;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the TMGeoserviceApiService against the address set under HttpConfig.TM_GEO.
 */
public class TMGeoApiFactory {

    /** The client builder an injector (DialogComponent, for GeoApiFactory) gave this factory. */
    public OkHttpClient.Builder httpClient;

    public TMGeoserviceApiService create() {
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.TM_GEO))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(TMGeoserviceApiService.class);
    }
}
