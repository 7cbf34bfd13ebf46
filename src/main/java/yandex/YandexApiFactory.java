package yandex;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.yandex.YandexApiService;

import java.util.concurrent.TimeUnit;

import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the YandexApiService against the address set under HttpConfig.YANDEX.
 */
public class YandexApiFactory {

    /** The client builder an injector gave this factory; without one a plain client is built. */
    public OkHttpClient.Builder httpClient;

    public YandexApiService create() {
        OkHttpClient client = httpClient != null ? httpClient.build() : new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.YANDEX))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(YandexApiService.class);
    }
}
