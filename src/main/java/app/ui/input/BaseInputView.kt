/*
 * Base over OverScrollBaseView that lets subclasses strip a TextView's listeners, doing nothing
 * when the view is null.
 */
package app.ui.input

import android.content.Context
import android.widget.TextView
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import dialogs.TextViewListenerClearer

abstract class BaseInputView(context: Context) : OverScrollBaseView(context) {

    protected fun clearListener(view: TextView?) {
        view?.let { TextViewListenerClearer.instance.clearListeners(it) }
    }
}
