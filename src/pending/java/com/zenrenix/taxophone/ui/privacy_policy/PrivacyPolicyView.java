package com.zenrenix.taxophone.ui.privacy_policy;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.BaseView;
import app.backpress.Callback;
import ui.privacy.PolicyMode;

/**
 * View contract for the privacy policy screen, covering acceptance, paging and the policy mode.
 */
public interface PrivacyPolicyView extends BaseView {

    interface Callbacks {
        /**
         * Sent when acceptance changes. isAccepted returns the current value.
         */
        void onAcceptChanged(boolean isAccept);
        void onBack();
        /**
         * pageNumber identifies the page that was selected.
         */
        void onPageSelected(int pageNumber);
    }

    void setCallbacks(Callbacks callbacks);

    void openScreen(AppCompatActivity activity, Class aClass);

    void finish();

    void setupTopBar(TopBarView topBar, Callback callback);

    boolean isAccepted();

    void setPolicy(PolicyMode policyMode);
}
