/*
 * Shows a ChatView in history mode for a single order. historyItem must be set before the view is
 * attached: attaching hands it to the chat, makes the chat visible and refreshes it, and leaves
 * the chat untouched when it is null. Detaching always hides the chat again.
 */
package app.orderhistory.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.AccelerationView
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.select_crew.ChatView

@SuppressLint("ViewConstructor")
class OrdersHistoryChatView(context: Context) : OverScrollBaseView(context) {

    /**
     * Read only in onAttachedToWindow, so a change made while attached shows up only on the next
     * attach.
     */
    var historyItem: OrdersHistoryItem? = null

    lateinit var chatView: ChatView

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_chat_view, this, true)
        bindViews()
        configureChat()
    }

    /**
     * Configure specific chat view work mode.
     */
    private fun configureChat() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    private fun bindViews() {
        chatView = findViewById(R.id.chat_view) as ChatView
    }

    override fun refresh() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        historyItem?.let {chatView.run {
            setHistoryItem(it)
            setDisplayState(AccelerationView.DisplayState.VISIBLE)
            refresh()
            }
        }
    }

    override fun onDetachedFromWindow() {
        chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN)

        super.onDetachedFromWindow()
    }

    /**
     * Passed straight to the chat; it can be set before or after attach.
     */
    fun setChatListener(listener: ChatView.Listener?) {
        chatView.setListener(listener)
    }

}
