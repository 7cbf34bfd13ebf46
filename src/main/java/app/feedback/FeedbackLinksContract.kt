package app.feedback

import app.backpress.Callback
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The feedback screen's list of ways to reach the taxi company, as the screen drives it.
 */
interface FeedbackLinksContract {

    fun resetState()

    /** Shows one item per way the company offers; a tap reports the item's way. */
    fun showChatLinks(clickHandler: (type: FeedbackType) -> Unit, links: ChatsLinks?)

    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    fun showError(text: String)

    fun setItemEnabled(type: FeedbackType, enabled: Boolean)
}
