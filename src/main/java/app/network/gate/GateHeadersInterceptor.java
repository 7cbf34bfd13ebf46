/*
 * OkHttp interceptor that rebuilds each outgoing request with a payment-gate client header, a JSON
 * content type, and platform session-id and request-number headers taken from ApplicationProvider.
 * The session and request-number headers are added only when the request lacks them, so values set
 * by the caller are kept.
 */
package app.network.gate;

import android.content.Context;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

public class GateHeadersInterceptor implements Interceptor
{
  private static final String SESSION_ID_HEADER = TaxophoneApiParamsKeeper.platformSessionIdHeader();
  private static final String REQUEST_NUMBER_HEADER = TaxophoneApiParamsKeeper.platformRequestNumber();

  private String gateClientKey()
  {
    Context mContext = TaxophoneApplication.instance();
    // Looks the dev_server bool up by name at runtime; if that resource does not exist, the id is
    // 0 and the non-dev key is chosen.
    int resourceId = mContext.getResources().getIdentifier("dev_server", "bool", mContext.getPackageName());
    boolean isDev = resourceId != 0 && mContext.getResources().getBoolean(resourceId);
    return isDev
            ? "YOUR_DEV_PAYMENT_GATE_CLIENT_KEY"
            : "YOUR_PAYMENT_GATE_CLIENT_KEY";
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws java.io.IOException
  {
    Request originalRequest = chain.request();

    Request.Builder requestBuilder = originalRequest.newBuilder();

    requestBuilder.addHeader("X-payment-gate-client", gateClientKey());
    requestBuilder.addHeader("Content-Type", "application/json");

    if (originalRequest.header(SESSION_ID_HEADER) == null)
    {
      requestBuilder.addHeader(SESSION_ID_HEADER, ApplicationProvider.getInstance().getPlatformSessionId());
    }

    if (originalRequest.header(REQUEST_NUMBER_HEADER) == null)
    {
      requestBuilder.addHeader(REQUEST_NUMBER_HEADER, ApplicationProvider.getInstance().getPlatformRequestNumber());
    }

    Request request = requestBuilder.build();
    return chain.proceed(request);
  }
}
