package app.network;

import java.util.concurrent.TimeUnit;

import ga.LoggingInterceptor;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import t9.BaseHttpClientFactory;
import u9.SourceInterceptor;

/**
 * The client builder the HTTP client modules hand out for one server: the given interceptors (the
 * server's own headers) first, then LoggingInterceptor and a SourceInterceptor tagged with the
 * server's name; getTimeout() is read as milliseconds.
 */
public class HttpClientCreator extends BaseHttpClientFactory {

    private final String source;
    private final Interceptor[] interceptors;

    public HttpClientCreator(String source, Interceptor... interceptors) {
        this.source = source;
        this.interceptors = interceptors;
    }

    @Override
    public OkHttpClient.Builder createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(getTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(2 * getTimeout(), TimeUnit.MILLISECONDS);
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return builder
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new SourceInterceptor(source));
    }
}
