/*
 * Feeds TariffsComponent's injection: its presenter comes from createTariffsRouter and its view
 * from createTariffsView, each newly built on the stored context on every call.
 */
package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenter
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl
import views.TariffsView

class TariffsModule(private val context: Context) {

    fun createTariffsRouter() : TariffsPresenter {
        return TariffsPresenterImpl(context)
    }

    fun createTariffsView() : TariffsView {
        return TariffsView(context)
    }
}
