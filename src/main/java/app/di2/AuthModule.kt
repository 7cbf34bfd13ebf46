/*
 * Builds auth objects from the stored Context, and each create call constructs a new object rather
 * than reusing one.
 */
package app.di2

import android.content.Context
import app.auth2.AuthRepositoryImpl
import app.auth2.AuthView
import com.zenrenix.taxophone.ui.auth.AuthContract
import com.zenrenix.taxophone.ui.auth.AuthPresenter

class AuthModule(private val context: Context) {

    fun createAuthRouter() : AuthContract {
        return AuthPresenter(context)
    }

    /**
     * Builds an AuthRepositoryImpl but exposes it only through the AuthView type.
     */
    fun createAuthRepository() : AuthView {
        return AuthRepositoryImpl(context)
    }
}
