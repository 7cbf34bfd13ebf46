/*
 * Maps each authorization step to the string resource id shown as the screen title. The phone and
 * login steps also depend on whether the auth manager already has a phone.
 */
package dialogs

import app.auth.AuthManager
import app.auth2.AuthStep
import com.zenrenix.taxophone.R

object AuthTitleMapper {
    fun getTitleResId(displayMode: AuthStep, authProvider: AuthManager): Int {
        return when (displayMode) {
            // With a phone already known, these steps get the same profile title as PROFILE;
            // without one, they get the plain auth title.
            AuthStep.AUTHORIZE_PHONE, AuthStep.AUTHORIZE_LOGIN -> if (authProvider.hasPhone()) R.string.activity_auth_title_profile else R.string.activity_auth_title_auth
            AuthStep.CODE_CONFIRM -> R.string.fragment_referral_code_checking_edit_hint
            AuthStep.MAIL_CONFIRM, AuthStep.MAIL_SUCCESS -> R.string.activity_auth_title_before_check
            AuthStep.RESET_PASS_PHONE, AuthStep.RESET_PASS_CODE -> R.string.activity_auth_title_pass_reset
            AuthStep.RESET_PASS_INFO -> R.string.activity_auth_title_pass_reset_info
            AuthStep.PROFILE -> R.string.activity_auth_title_profile
            AuthStep.COUNTRY_SELECT -> R.string.activity_auth_title_before
            else -> 0
        }
    }
}
