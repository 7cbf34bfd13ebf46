/*
 * Creates language-selection objects from the stored Context, building a new instance on each
 * call.
 */
package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.select_lang.LanguageSelectPresenter
import com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter
import ui.lang.LanguageRepositoryImpl

class SelectLangModule(private val context: Context) {

    /**
     * A LanguageSelectPresenter is built here and exposed as SelectLangPresenter.
     */
    fun createSelectLangRouter() : SelectLangPresenter {
        return LanguageSelectPresenter(context)
    }

    /**
     * LanguageRepositoryImpl is returned through the ui.lang.SelectLangView type, so callers see
     * only that interface.
     */
    fun createLanguageRepository() : ui.lang.SelectLangView {
        return LanguageRepositoryImpl(context)
    }
}
