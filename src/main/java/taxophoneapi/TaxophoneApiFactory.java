package taxophoneapi;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

import java.util.concurrent.TimeUnit;

import app.di2.TaxophoneHttpClientModule;
import app.network.HttpClientCreator;
import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the main server's TaxophoneApiService against the address set under HttpConfig.MAIN, on
 * the client TaxophoneHttpClientModule hands out. The primary service serves the short requests
 * (order state, creation, cancel ...); the secondary one, with longer timeouts, the data loads
 * (histories, lists).
 */
public class TaxophoneApiFactory {

    public TaxophoneApiService createPrimaryService() {
        return create(15, 30);
    }

    public TaxophoneApiService createSecondaryService() {
        return create(30, 90);
    }

    private TaxophoneApiService create(int connectSeconds, int readSeconds) {
        OkHttpClient client = new TaxophoneHttpClientModule(new HttpClientCreator("TAXOPHONE_API"))
                .provideHttpClientBuilder()
                .connectTimeout(connectSeconds, TimeUnit.SECONDS)
                .readTimeout(readSeconds, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.MAIN))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(TaxophoneApiService.class);
    }
}
