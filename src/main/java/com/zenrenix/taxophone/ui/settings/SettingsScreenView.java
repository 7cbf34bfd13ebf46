/*
 * Declares the settings list view as setters the caller fills item by item. Titles and subtitles
 * come from resource ids or strings, alongside visibility flags. Kotlin function objects run on
 * item clicks, or on switches that report a Boolean or a DarkMode.
 */
package com.zenrenix.taxophone.ui.settings;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface SettingsScreenView {

    void setTitle(int resId);

    void setupTopBar(TopBarView topBar, Callback callback);

    void setBackAction(Function0<Unit> action);

    void setChangeCityTitle(int resId);

    /**
     * The Function1 parameters here and below receive a Boolean, and most of these setters also
     * take a flag for whether their row is visible.
     */
    void setCityItem(Function1<? super Boolean, Unit> onClick, boolean visible);

    void setChangeCitySubtitle(String text);

    void setLogoutItem(Function0<Unit> onClick, boolean visible);

    void setNotifyItems(Function1<? super Boolean, Unit> itemView, boolean showCalls, boolean showSms);

    void setFirstItem(Function0<Unit> onClick, boolean visible);

    void setMapItems(Function1<? super Boolean, Unit> itemView, boolean isGoogle, boolean isYandex, boolean visible);

    void setDisplayItems(Function1<? super Boolean, Unit> itemView, boolean isAutoMode, boolean isDayMode, boolean visible);

    void setSecondItem(Function0<Unit> onClick, boolean visible);

    void setChangeLanguageTitle(int res);

    void setChangeLanguageSubtitle(String text);

    void setDarkMode(DarkMode darkMode);

    void setChangeDayNightSubtitle(DarkMode darkMode);

    void setThemeItems(Function1<? super Boolean, Unit> itemView, boolean isAutoMode, boolean isDayMode, boolean visible);

    void setColorModeListener(Function1<? super DarkMode, Unit> colorModeListener);

    /** Applies settings changed while the screen was away; the view redraws nothing extra. */
    void applyPendingUpdates();

    void setChangeCodeResetTitle(int resId);

    void setChangeCodeResetSubTitle(String text);

    void showLogoutDialog();

    void setMailInfoItemState(boolean isChecked);

    void setSMSNotifyItemState(boolean isChecked);

    void setCallsNotifyItemState(boolean isChecked);

    // Applies Kotlin default arguments before delegating.
    abstract class SettingsScreenDefaults {
        /**
         * Lets a caller omit colorModeListener; the int n is a bit mask of omitted arguments, and
         * o must be null.
         */
        public static void setColorModeListener$default(
                SettingsScreenView sView,
                Function1 colorModeListener,
                int n,
                Object o
        ) {
            // A non-null o marks a super call, which this helper does not support and rejects with
            // UnsupportedOperationException.
            if (o != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setColorModeListener");
            // Bit 1 stands for colorModeListener: n = 1 replaces it with null, and n = 0 passes
            // the given listener through unchanged.
            if ((n & 1) != 0)
                colorModeListener = null;
            // The view always receives the call, so a null listener reaches setColorModeListener
            // whenever the default applies.
            sView.setColorModeListener(colorModeListener);
        }
    }
}
