package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView
import ui.privacy.PrivacyPolicyScreen

/**
 * Builds the privacy policy screen's presenter and view; every call builds a new object on the
 * stored context.
 */
class ActivityModule(private val context: Context) {

    fun createPrivacyPolicyRouter() : PrivacyPolicyView {
        return PrivacyPolicyPresenterImpl(context)
    }

    /**
     * The return type is PrivacyPolicyScreen, built as the ui.privacy view.
     */
    fun createPrivacyPolicyView() : PrivacyPolicyScreen {
        return ui.privacy.PrivacyPolicyView(context)
    }
}
