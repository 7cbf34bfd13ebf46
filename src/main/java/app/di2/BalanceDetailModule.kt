/*
 * Creates balance-detail objects from the held Context, building a fresh instance on every call,
 * so callers never share one.
 */
package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailRouter
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailRouterImpl
import ui.bindings.BalanceRepositoryImpl

class BalanceDetailModule(private val context: Context) {

    fun createBalanceDetailRouter() : BalanceDetailRouter {
        return BalanceDetailRouterImpl(context)
    }

    /**
     * The BalanceRepositoryImpl is returned typed as ui.bindings.FamilyChipsView, so callers see
     * only that interface.
     */
    fun createBalanceRepository() : ui.bindings.FamilyChipsView {
        return BalanceRepositoryImpl(context)
    }
}
