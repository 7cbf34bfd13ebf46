package newsfeed;

import location.LocationProvider;
import timeout.TimeoutPolicy;

/** The client's news state as the screens ask for it: whether the current city has unread news. */
public final class NewsSettings {

    private static final NewsSettings INSTANCE = new NewsSettings();

    private NewsSettings() {
    }

    public static NewsSettings getInstance() {
        return INSTANCE;
    }

    public boolean hasUnreadNews() {
        return TimeoutPolicy.getInstance().getUnreadNewsCount(LocationProvider.getInstance().getCurrentCity()) > 0;
    }
}
