/*
 * Starts analytics by first initializing AnalyticsManager, then, when the API key resource is
 * non-empty, activating AppMetrica with location tracking off, SDK logs on and activity
 * auto-tracking. Only after that does it set the enabled flag that AnalyticsEvents checks before
 * every report. Any exception is logged and swallowed, so a failure leaves the flag unset here.
 */
package app.analytics2;

import android.app.Application;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.analytics.AnalyticsManager;
import logging.ErrorLogger;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public abstract class AppMetricaHelper
{
  public static void activate()
  {
    try
    {
      AnalyticsManager.getInstance().initialize();

      String apiKey = TaxophoneApplication.instance().getString(R.string.yandex_metrika_api_key);
      // An empty key skips activation, and the enabled flag is then not set by this method.
      if (!apiKey.isEmpty())
      {
        // Creating an extended library configuration.
        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(apiKey)
                .withLocationTracking(false)
                .withLogs()
                .build();
        // Initializing the AppMetrica SDK.
        AppMetrica.activate(TaxophoneApplication.instance(), config);

        // Automatic tracking of user activity.
        AppMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.instance());

        AnalyticsManager.getInstance().setEnabled(true);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.getInstance().logException(ex);
    }
  }

  /**
   * Stores a shared parameter that logEventWithParams merges into every parameterised event.
   */
  public static void putParam(String key, String value)
  {
    AnalyticsManager.getInstance().putParam(key, value);
  }
}
