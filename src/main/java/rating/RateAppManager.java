package rating;

import preferences.PrefsStorage;

/**
 * Whether the screen of a finished order offers sharing (invite a friend) or the request to rate
 * the app. The operator's switches come with the client's promotions (AppRatingManager); the
 * client's "do not ask" and the time sharing was last offered are kept in the preferences.
 */
public class RateAppManager {

    private static final String KEY_RATE_DISABLED = "rate_app_disabled";
    private static final String KEY_SHARING_SHOWN_AT = "rate_app_sharing_shown_at";
    /** Sharing is offered again a week after it was last offered. */
    private static final long SHARING_PAUSE_MS = 7L * 24 * 60 * 60 * 1000;

    private static RateAppManager instance;

    public static synchronized RateAppManager getInstance() {
        if (instance == null) {
            instance = new RateAppManager();
        }
        return instance;
    }

    /** The client rated the app or asked not to be asked again. */
    public void disableRateDialog() {
        PrefsStorage.putBoolean(KEY_RATE_DISABLED, true);
    }

    public boolean isRateEnabled() {
        return !PrefsStorage.getBoolean(KEY_RATE_DISABLED) && !AppRatingManager.getInstance().isRatedOrDeclined();
    }

    /** The client has done the operator's number of actions since the app last asked. */
    public boolean shouldShowRateDialog() {
        AppRatingManager ratings = AppRatingManager.getInstance();
        ratings.showIfNeeded();
        return ratings.shouldShowRating();
    }

    public boolean isSharingEnabled() {
        return AppRatingManager.getInstance().isInviteFriendsEnabled();
    }

    public boolean shouldShowSharing() {
        return System.currentTimeMillis() - PrefsStorage.getLong(KEY_SHARING_SHOWN_AT) >= SHARING_PAUSE_MS;
    }

    public void markSharingShown() {
        PrefsStorage.putLong(KEY_SHARING_SHOWN_AT, System.currentTimeMillis());
    }
}
