package u9;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Marks each request with the API it belongs to (the request's String tag), and names that API in
 * the message of a connection failure, so the logs tell which server did not answer.
 */
public class SourceInterceptor implements Interceptor {

    private final String source;

    public SourceInterceptor(String source) {
        this.source = source;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder().tag(String.class, source).build();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            throw new IOException(source + ": " + e.getMessage(), e);
        }
    }
}
