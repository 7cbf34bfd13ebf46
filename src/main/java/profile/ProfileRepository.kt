package profile

import app.backpress.Callback
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The agreements screen's content: the documents the client accepted, each opening its link. */
interface ProfileRepository {

    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    fun showAgreements(agreements: List<UserAgreement>, onClick: (UserAgreement) -> Unit)

    fun showLoading(loading: Boolean)

    fun showError(messageRes: Int)
}
