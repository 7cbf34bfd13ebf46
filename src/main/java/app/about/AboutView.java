/*
 * Callback contract through which about-screen code hands an implementation its top bar, icon, app
 * name, version text, update action, limited-mode text, menu entries and message dialogs; click
 * handlers arrive as Kotlin Function0 lambdas for the implementation to invoke.
 */
package app.about;

import android.graphics.Bitmap;

import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;

public interface AboutView {

    void setTopBar(TopBarView topBarView, Callback backCallback);

    void setIcon(Bitmap icon);

    void setAppName(String appName);

    void setTaxophoneVersion(String version);

    void setUpdateHandler(Function0 onClick);

    void setLimitedMode(String text);

    /**
     * Each menu entry comes as a click handler followed by its availability flag, in fixed order;
     * only the connection-list entry also gets a label.
     */
    void setMenuItems(
            Function0 onLicenseAgreementClick,
            boolean isLicenseAgreementAvailable,
            Function0 onAboutClick,
            boolean isAboutAvailable,
            Function0 onDevelopersSiteClick,
            boolean isDevelopersSiteAvailable,
            Function0 onCompanySiteClick,
            boolean isCompanySiteAvaliable,
            Function0 onLookupConnectionListClick,
            boolean isLookupConnectionListAvailable,
            String lookupConnectionListLabel
    );

    void showMessage(String title, String message, Function0 onClose);
}
