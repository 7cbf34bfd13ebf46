/*
 * Declares a guide sequence's controller: setCallbacksAndStart both registers the callbacks and
 * begins, showNext and showPrevious move between steps, and GuideMode records AUTO, MANUAL or not
 * yet known.
 */
package com.zenrenix.taxophone.ui.guides;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.backpress.BaseView;

public interface GuidesView extends BaseView {

    interface Callbacks {
        void onFinished();

        FragmentManager getFragmentManager();
    }

    void setCallbacksAndStart(Callbacks callbacks);

    enum GuideMode {
        AUTO, MANUAL, UNKNOWN;
    }

    GuideMode getMode();

    void showNext();

    void showPrevious();

    void setMode(GuideMode mode);

    void openScreen(AppCompatActivity activity, Class aClass);

    void setActive(boolean active);

    void finish();
}
