package providers;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;

/**
 * Whether a screen brought back without the app's start (say, after the process was killed) has to
 * send the user through the start again: so it is while the start has not loaded the data.
 */
public class DriverProvider {

    private static DriverProvider instance;

    public static synchronized DriverProvider getInstance() {
        if (instance == null) {
            instance = new DriverProvider();
        }
        return instance;
    }

    public boolean shouldReturnToInitialScreen() {
        return !ApplicationProvider.getInstance().isSecondRunDone();
    }
}
