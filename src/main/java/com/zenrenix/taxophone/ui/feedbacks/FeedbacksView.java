/*
 * Declares what a feedback screen and its counterpart exchange: a Callbacks object for back
 * navigation and the call-back wait listener, an attached FeedbackLinksContract view that
 * detachView releases, and finish and back for leaving.
 */
package com.zenrenix.taxophone.ui.feedbacks;

import app.backpress.BaseView;
import app.feedback.FeedbackLinksContract;
import app.analytics.Analytics;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;

public interface FeedbacksView extends BaseView {

    interface Callbacks {
        void setCallBackListener(PhoneCallBackWaitDialog.Listener callBackListener);
        void onBack();
    }

    Analytics getPresenter();

    void setCallbacks(Callbacks callbacks);

    void finish();

    void attachView(FeedbackLinksContract view);

    void detachView();

    /** Returns the links view to its starting state. */
    void back();
}
