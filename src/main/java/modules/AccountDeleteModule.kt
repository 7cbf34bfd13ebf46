/*
 * Builds the account deletion presenter and view on the stored context; each call makes a new
 * object, and nothing is kept between calls.
 */
package modules

import accountdelete.AccountDeleteView
import accountdelete.AccountDeleteViewImpl
import android.content.Context
import com.zenrenix.taxophone.ui.account_delete.AccountDeletePresenter

class AccountDeleteModule(private val context: Context) {

    fun createAccountDeletePresenter() : AccountDeletePresenter {
        return AccountDeletePresenter(context)
    }

    fun createAccountDeleteView() : AccountDeleteView {
        return AccountDeleteViewImpl(context)
    }
}
