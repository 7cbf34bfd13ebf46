/*
 * Static setters that write an AboutActivity's view model and view fields directly, with no null
 * checks; a later call overwrites the earlier value.
 */
package app.about;

import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.about.AboutViewModel;

public abstract class AboutActivityInjector {

    public static void setAboutModel(AboutActivity obj, AboutViewModel value) {
        obj.aboutViewModel = value;
    }

    public static void setAboutView(AboutActivity obj, AboutView value) {
        obj.aboutView = value;
    }

}
