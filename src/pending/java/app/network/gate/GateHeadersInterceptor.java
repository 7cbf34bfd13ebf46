package app.network.gate;

import android.content.Context;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

import fl.b0_2;
import fl.d0_2;
import fl.w_2;

/**
 * Adds the gate client key, JSON content type, session and request-number headers to each request.
 */
public class GateHeadersInterceptor implements w_2
{
  private static final String SESSION_ID_HEADER = TaxophoneApiParamsKeeper.platformSessionIdHeader();
  private static final String REQUEST_NUMBER_HEADER = TaxophoneApiParamsKeeper.platformRequestNumber();

  private String gateClientKey()
  {
    Context mContext = TaxophoneApplication.instance();
    // Looked up by name: a build without a dev_server bool gets id 0 and uses the non-dev key
    // instead of throwing.
    int resourceId = mContext.getResources().getIdentifier("dev_server", "bool", mContext.getPackageName());
    boolean isDev = resourceId != 0 && mContext.getResources().getBoolean(resourceId);
    return isDev
            ? "YOUR_DEV_PAYMENT_GATE_CLIENT_KEY"
            : "YOUR_PAYMENT_GATE_CLIENT_KEY";
  }

  @Override
  public d0_2 a(w_2.a_2 chain)
  {
    b0_2 originalRequest = chain.request();

    b0_2.a_2 requestBuilder = originalRequest.h();

    requestBuilder.a("X-payment-gate-client", gateClientKey());
    requestBuilder.a("Content-Type", "application/json");

    // Set only when absent, so a value the caller already put on the request is kept.
    if (originalRequest.d(SESSION_ID_HEADER) == null)
    {
      requestBuilder.a(SESSION_ID_HEADER, ApplicationProvider.getInstance().getPlatformSessionId());
    }

    if (originalRequest.d(REQUEST_NUMBER_HEADER) == null)
    {
      requestBuilder.a(REQUEST_NUMBER_HEADER, ApplicationProvider.getInstance().getPlatformRequestNumber());
    }

    b0_2 request = requestBuilder.b();
    return chain.a(request);
  }
}
