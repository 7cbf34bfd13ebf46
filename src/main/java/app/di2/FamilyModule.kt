/*
 * Creates family-screen objects from the stored Context, building a new one on every call.
 */
package app.di2

import android.content.Context
import com.zenrenix.taxophone.ui.family.FamilyMemberView
import com.zenrenix.taxophone.ui.family.FamilyRouterImpl
import com.zenrenix.taxophone.ui.family.FamilyView
import com.zenrenix.taxophone.ui.family.FamilyView2

class FamilyModule(private val context: Context) {

    fun createFamilyRouter() : FamilyView {
        return FamilyRouterImpl(context)
    }

    /**
     * FamilyView2 is built here and handed back typed as FamilyMemberView, so callers see only
     * that interface.
     */
    fun createFamilyRepository() : FamilyMemberView {
        return FamilyView2(context)
    }
}
