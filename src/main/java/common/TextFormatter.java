package common;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Messages put together from a template of the app's strings.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** The question whether to move from the current city to the one the user is in. */
    public static String formatCityChangeMessage(String currentCity, String targetCity) {
        return TaxophoneApplication.instance().getString(R.string.dialog_city_change_msg, currentCity, targetCity);
    }
}
