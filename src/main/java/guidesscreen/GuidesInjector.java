package guidesscreen;

import app.analytics.Analytics;
import com.zenrenix.taxophone.ui.guides.GuidesRouterImpl;
import guides.GuidesState;
import logging.ErrorLogger;

/**
 * Field setters for GuidesRouterImpl, one per dependency; AppComponent calls them when it injects a GuidesRouterImpl.
 */
public final class GuidesInjector {
    private GuidesInjector() {
    }

    public static void injectGuidesState(GuidesRouterImpl instance, GuidesState guidesState) { instance.guidesState = guidesState; }

    public static void injectAnalytics(GuidesRouterImpl instance, Analytics analytics) { instance.analytics = analytics; }

    public static void injectErrorLogger(GuidesRouterImpl instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }
}
