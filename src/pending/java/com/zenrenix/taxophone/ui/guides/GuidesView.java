package com.zenrenix.taxophone.ui.guides;

import androidx.appcompat.app.c_2;
import androidx.fragment.app.e0_2;

import app.backpress.BaseView;

/**
 * View contract for the guide screen, which steps through pages with showNext and showPrevious.
 */
public interface GuidesView extends BaseView {

    interface Callbacks {
        void onFinished();

        e0_2 getFragmentManager();
    }

    /**
     * Setting the callbacks also starts the guide. No separate start call exists.
     */
    void setCallbacksAndStart(Callbacks callbacks);

    enum GuideMode {
        AUTO, MANUAL, UNKNOWN;
    }

    GuideMode getMode();

    void showNext();

    void showPrevious();

    void setMode(GuideMode mode);

    void openScreen(c_2 activity, Class aClass);

    void setActive(boolean active);

    void finish();
}
