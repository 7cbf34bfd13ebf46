/*
 * Computes the vertical pixel space left under the header. It starts from the screen height and
 * subtracts the header offset, the bottom inset and the corner radius. On API level 35 only, it
 * adds a large margin back.
 */
package app.dialogs

import android.content.Context
import android.os.Build
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.utils.ThemeUtils

object ScreenHeights {
    /**
     * Tablets skip the status bar height. Dimension values are truncated toward zero by toInt.
     */
    private fun getHeaderOffset(context: Context): Int =
        (if (ThemeUtils.isTablet()) 0 else ScreenUtils.getStatusBarHeight(context)) +
                context.resources.getDimension(R.dimen.header_view_height_small).toInt()

    /**
     * For example, with screen 2000, status bar 60, header 150, inset 100 and radius 40, the
     * result is 2000 − 210 − 100 − 40 = 1650, plus large_margin on API 35.
     */
    fun getAvailableHeight(bottomInset: Int, context: Context): Int =
        ScreenUtils.getScreenHeight(context) -
                getHeaderOffset(context) -
                bottomInset -
                context.resources.getDimension(R.dimen.main_screen_default_corner_radius).toInt() +
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM) context.resources.getDimension(R.dimen.large_margin).toInt() else 0
}
