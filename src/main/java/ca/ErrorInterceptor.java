package ca;

import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Turns the server's refusals into errors: 401 into AuthErrors.UnauthorizedException, any other
 * unsuccessful answer into an IOException naming its code. Successful answers pass unchanged.
 */
public class ErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.isSuccessful()) {
            return response;
        }
        int code = response.code();
        String message = response.message();
        response.close();
        if (code == 401) {
            throw new AuthErrors.UnauthorizedException();
        }
        throw new IOException("HTTP " + code + (message == null || message.isEmpty() ? "" : " " + message));
    }
}
