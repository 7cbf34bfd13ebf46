/*
 * Base for rows bound to a Requirement: callers set attribute, then call updateView, and clickable
 * exposes the tap target.
 */
package question.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

abstract class QuestionView(context: Context) : OverScrollBaseView(context) {
    /**
     * All DrawableCache instances share the one companion field, so a stored drawable is reused by
     * every question view.
     */
    class DrawableCache {
        var arrowDrawable: Drawable?
            get() = sharedArrowDrawable
            set(drawable) {
                sharedArrowDrawable = drawable
            }
    }

    var attribute: Requirement? = null
    abstract val clickable: View?

    abstract override fun updateView()

    companion object {
        private var sharedArrowDrawable: Drawable? = null

        @JvmField
        val cache: DrawableCache = DrawableCache()
    }
}
