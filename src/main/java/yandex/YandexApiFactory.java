/*
 * Builds a Retrofit YandexApiService. The constructor has a ScreenComponent, given a
 * YandexHttpClientModule, inject the httpClient builder. create() then joins that builder with the
 * HttpConfig.YANDEX base URL, Gson conversion and RxJava3 call adapters.
 */
package yandex;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.yandex.YandexApiService;

import app.di.ScreenComponent;
import app.network.HttpClientCreator;
import http.HttpConfig;
import modules.YandexHttpClientModule;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the YandexApiService against the address set under HttpConfig.YANDEX.
 */
public class YandexApiFactory {

    /** The client builder ScreenComponent gave this factory when it was made. */
    public OkHttpClient.Builder httpClient;

    public YandexApiFactory() {
        ScreenComponent.builder()
                .setModule(new YandexHttpClientModule(new HttpClientCreator("YANDEX_API")))
                .build()
                .injectMembers(this);
    }

    /**
     * Each call builds a new OkHttpClient from the shared builder. It needs httpClient to be set,
     * either by the injection or by YandexApiFactoryBinder.
     */
    public YandexApiService create() {
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.YANDEX))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(YandexApiService.class);
    }
}
