/*
 * Builds the funds filling screen's presenter and view from the stored context. Nothing is kept,
 * so each call returns a new object.
 */
package app.di2

import android.content.Context
import app.solrevio.FundsFillingView2
import com.zenrenix.taxophone.ui.solrevio.FundsFillingPresenter
import com.zenrenix.taxophone.ui.solrevio.FundsFillingView

class FundsFillingModule(private val context: Context) {

    /**
     * The return type is FundsFillingView, built as the presenter.
     */
    fun createFundsFillingRouter() : FundsFillingView {
        return FundsFillingPresenter(context)
    }

    /**
     * The return type is FundsFillingView2, built as the app.solrevio view.
     */
    fun createFundsFillingView() : FundsFillingView2 {
        return app.solrevio.FundsFillingView(context)
    }
}
