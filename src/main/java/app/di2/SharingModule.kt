/*
 * Builds the sharing screen's presenter and view from the stored context. Each call returns a new
 * object, since nothing is cached.
 */
package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.sharing.SharingPresenter
import com.zenrenix.taxophone.ui.sharing.SharingPresenterImpl
import views.SharingView

class SharingModule(private val context: Context) {

    fun createSharingRouter() : SharingPresenter {
        return SharingPresenterImpl(context)
    }

    fun createSharingView() : SharingView {
        return SharingView(context)
    }
}
