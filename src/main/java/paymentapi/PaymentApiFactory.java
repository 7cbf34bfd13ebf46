package paymentapi;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.payment.PaymentGateService;

import java.util.concurrent.TimeUnit;

import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the PaymentGateService against the address set under HttpConfig.PAYMENT_GATE.
 */
public class PaymentApiFactory {

    public PaymentGateService create() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(HttpConfig.getBaseUrl(HttpConfig.PAYMENT_GATE))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(PaymentGateService.class);
    }
}
