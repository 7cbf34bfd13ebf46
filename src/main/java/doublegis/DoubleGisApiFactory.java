package doublegis;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.double_gis.DoubleGisApiService;

import java.util.concurrent.TimeUnit;

import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the DoubleGisApiService against the address set under HttpConfig.DOUBLE_GIS.
 */
public class DoubleGisApiFactory {

    public DoubleGisApiService create() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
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
