/*
 * Assembles a Retrofit implementation of DoubleGisApiService from an OkHttpClient built by the
 * module's builder and the base address looked up in HttpConfig. Gson reads and writes bodies, and
 * the RxJava 3 call adapter lets service methods return Rx types.
 */
package doublegis;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;

import app.di2.DoubleGisHttpClientModule;
import app.network.HttpClientCreator;
import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the DoubleGisApiService against the address set under HttpConfig.DOUBLE_GIS, on the
 * client DoubleGisHttpClientModule hands out.
 */
public class DoubleGisApiFactory {

    public DoubleGisApiService create() {
        // Each create() call builds a new client and a new Retrofit instance; nothing is cached
        // here.
        OkHttpClient client = new DoubleGisHttpClientModule(new HttpClientCreator("DOUBLE_GIS_API"))
                .provideHttpClientBuilder()
                .build();
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.DOUBLE_GIS))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(DoubleGisApiService.class);
    }
}
