package ui.privacy

import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import agreements.AgreementsView.AgreementListener
import android.text.Spanned
import app.backpress.Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The privacy policy view as its presenter sees it: the policy text, read-only or to accept, or
 * the taxi company's agreements, read-only or to accept one by one.
 */
interface PrivacyPolicyScreen {

    fun showPrivacyText(text: Spanned)

    fun showAcceptableContent(content: Spanned, acceptHandler: () -> Unit)

    fun showAcceptList(items: List<UserAgreement>?, listener: AgreementListener?, text: String?, acceptHandler: () -> Unit)

    fun showReadOnlyList(items: List<UserAgreement>?, listener: AgreementListener?, url: String?)

    fun clearState()

    fun setupTopBar(topBarView: TopBarView, backHandler: Callback?, title: String, isHistoryScreen: Boolean)

    fun setAcceptButtonState(isClickable: Boolean)
}
