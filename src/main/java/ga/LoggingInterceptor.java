package ga;

import java.io.IOException;

import logging.ErrorLogger;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request (method and address) and its answer (code and time taken) through
 * ErrorLogger; a failed call is logged with its error and rethrown.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        try {
            Response response = chain.proceed(request);
            long tookMs = (System.nanoTime() - start) / 1_000_000L;
            ErrorLogger.getInstance().log(LoggingInterceptor.class, request.method() + " " + request.url(),
                    response.code() + " in " + tookMs + " ms");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().log(LoggingInterceptor.class, request.method() + " " + request.url(), String.valueOf(e));
            throw e;
        }
    }
}
