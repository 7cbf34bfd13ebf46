package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.settings.SettingsPresenter
import com.zenrenix.taxophone.ui.settings.SettingsScreenView
import com.zenrenix.taxophone.ui.settings.SettingsView

/**
 * Every call builds a new object on the stored context; none are reused.
 */
class SettingsModule(private val context: Context) {

    fun createSettingsRouter() : SettingsView {
        return SettingsPresenter(context)
    }

    /**
     * The return type is the screen view interface, built as the app.settings.inject view.
     */
    fun createSettingsView() : SettingsScreenView {
        return app.settings.inject.SettingsView(context)
    }
}
