/*
 * Builds guide-screen objects from the stored Context, constructing a new instance per call.
 */
package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.guides.GuidesRouterImpl
import com.zenrenix.taxophone.ui.guides.GuidesView
import com.zenrenix.taxophone.ui.guides.GuidesViewImpl

class GuidesModule(private val context: Context) {

    fun createGuidesRouter() : GuidesView {
        return GuidesRouterImpl(context)
    }

    /**
     * GuidesViewImpl is returned through the GuideStepView type, so callers see only that
     * interface.
     */
    fun createGuidesView() : com.zenrenix.taxophone.ui.guides.GuideStepView {
        return GuidesViewImpl(context)
    }
}
