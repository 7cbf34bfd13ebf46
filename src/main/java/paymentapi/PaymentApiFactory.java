package paymentapi;

import com.google.gson.Gson;
import com.zenrenix.taxophone.api.payment.PaymentGateService;

import app.di2.HttpClientModule;
import app.network.HttpClientCreator;
import app.network.gate.GateHeadersInterceptor;
import http.HttpConfig;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the PaymentGateService against the address set under HttpConfig.PAYMENT_GATE, on the
 * client HttpClientModule hands out, which puts the gate's headers on each request.
 */
public class PaymentApiFactory {

    public PaymentGateService create() {
        OkHttpClient client = new HttpClientModule(new HttpClientCreator("PAYMENT_GATE_API", new GateHeadersInterceptor()))
                .provideHttpClientBuilder()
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
