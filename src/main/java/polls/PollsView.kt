/*
 * Builds the poll screen in code inside an OverScrollBaseView: a header, a question list filling
 * the height left over, and an action button. The list stays hidden until setQuestions gives it an
 * adapter, and the button does nothing until setActionButton gives it a handler.
 */
package polls

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PollsAdapter
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The poll on screen: its message, its questions and the button that sends the answers.
 */
class PollsView(context: Context) : OverScrollBaseView(context) {

    private val headerView = TextView(context)
    private val questionsView = RecyclerView(context)
    private val actionButton = Button(context)
    private var topBarView: TopBarView? = null

    init {
        val padding = resources.getDimensionPixelSize(R.dimen.small_margin)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        headerView.setPadding(0, 0, 0, padding)
        questionsView.layoutManager = LinearLayoutManager(context)
        // Hidden so an empty list takes no room before the questions arrive.
        questionsView.visibility = View.GONE
        actionButton.setText(R.string.fragment_referral_code_checked_button)
        content.addView(headerView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the list take only the height the header and button leave,
        // so a long list scrolls instead of pushing the button off screen.
        content.addView(questionsView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(actionButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        // Kept so setShowBackButton can change the bar later; before this call setShowBackButton
        // does nothing.
        this.topBarView = topBarView
        topBarView.apply {
            setShouldShowTitle(false)
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            // With a null callback the bar's click does nothing.
            setClickListener { callback?.call() }
            setupLayout()
        }
    }

    fun setShowBackButton(show: Boolean) {
        topBarView?.apply {
            setBackButtonShown(show, false)
            updateView()
        }
    }

    fun setHeader(header: String?) {
        headerView.text = header
        // A null or empty header hides the view, so no blank padded row sits above the questions.
        headerView.visibility = if (header.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setQuestions(adapter: PollsAdapter) {
        questionsView.adapter = adapter
        questionsView.visibility = View.VISIBLE
    }

    fun showPollItems() {
        questionsView.visibility = View.VISIBLE
        // Also makes the list visible again; with no adapter set yet, only the visibility changes.
        questionsView.adapter?.notifyDataSetChanged()
    }

    fun setActionButton(onClick: () -> Unit) {
        actionButton.setOnClickListener { onClick() }
    }

    fun getActionButton(): View? = actionButton
}
