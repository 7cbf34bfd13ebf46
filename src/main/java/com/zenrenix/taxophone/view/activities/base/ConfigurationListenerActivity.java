/*
 * Applies the app locale to each screen's base context and recreates the screen on resume when the
 * language it was created with no longer matches the current one. It also sets overscroll mode
 * according to the platform version.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import locale.LocaleProvider;

import androidx.annotation.Keep;

import logging.ErrorLogger;

class ConfigurationListenerActivity extends PromotionActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleProvider.getInstance()
                .applyLocale(newBase));
    }

    /**
     * Captured in onCreate; it stays null if reading it throws, which turns off the recreate check
     * in onResume.
     */
    private String language;

    @Keep
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            language = LocaleProvider.getInstance()
                    .getLanguage(this);
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (language != null && !language.equals(LocaleProvider.getInstance()
                .getLanguage(this))) {
            recreate();
        }
    }

    /**
     * Метод настройки OverScroll: блокирует эффект до Android 11 включительно,
     * на более новых версиях включает его
     *
     * @param view - View компонента, для которого настраивается эффект OverScroll
     */
    protected void disableOverScroll(View view) {
        if (view != null) {
            // Above Android 11 (API 30, R) overscroll is always on, and on R and below it is never
            // shown; a null view is ignored.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                view.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } else {
                view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }

}
