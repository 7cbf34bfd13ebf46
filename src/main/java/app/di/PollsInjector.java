/*
 * Declares inject for PollsActivity and holds static setters that write dependencies into
 * PollsPresenter fields. The field names differ from the type names: the analytics, the
 * repositories, the logger and the push handler go into fields ending in Provider, so searching
 * the presenter by type name will not find them.
 */
package app.di;

import com.zenrenix.taxophone.ui.polls.PollsActivity;
import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.polls.PollsRepository;
import logging.ErrorLogger;
import polls.PollsPresenter;
import push.PushMessageHandler;
import time.TimeProvider;

/**
 * Implemented by PollsActivityComponent for the activity; its static setters fill a PollsPresenter
 * when AppComponent injects one.
 */
public interface PollsInjector {
    void inject(PollsActivity pollsActivity);

    static void injectAnalytics(PollsPresenter instance, Analytics analytics) { instance.analyticsProvider = analytics; }

    static void injectPollsRepository(PollsPresenter instance, PollsRepository pollsRepository) { instance.pollsProvider = pollsRepository; }

    static void injectClientInfoRepository(PollsPresenter instance, ClientInfoRepository clientsRepository) { instance.clientProvider = clientsRepository; }

    static void injectTimeProvider(PollsPresenter instance, TimeProvider timeProvider) { instance.timeProvider = timeProvider; }

    static void injectErrorLogger(PollsPresenter instance, ErrorLogger errorLogger) { instance.loggingProvider = errorLogger; }

    /**
     * Like the other setters, this assigns directly with no null check; calling it again replaces
     * the earlier handler.
     */
    static void injectPushMessageHandler(PollsPresenter instance, PushMessageHandler pushMessageHandler) { instance.pushProvider = pushMessageHandler; }
}
