package achievements;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import logging.ErrorLogger;

/**
 * Field setters for AchievementsPresenter, one per dependency; AppComponent calls them when it injects a AchievementsPresenter.
 */
public final class AchievementsInjector {
    private AchievementsInjector() {
    }

    public static void injectAnalytics(AchievementsPresenter instance, Analytics analytics) { instance.analyticsProvider = analytics; }

    public static void injectErrorLogger(AchievementsPresenter instance, ErrorLogger errorLogger) { instance.loggingProvider = errorLogger; }

    public static void injectClientInfoRepository(AchievementsPresenter instance, ClientInfoRepository clientsRepository) { instance.clientInfoProvider = clientsRepository; }
}
