/*
 * Declares what the account deletion screen's view must do: set up the top bar, expose the edit
 * field, take a click handler, toggle the delete button, set helper and hint text, and show a
 * dialog with result and dismiss callbacks.
 */
package accountdelete;

import app.backpress.Callback;

import android.view.View;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface AccountDeleteView {
    void setupTopBar(TopBarView topBar, Callback callback);

    View getEditView();

    void setButtonClickHandler(Function0 handler);

    void setDeleteButtonState(boolean enabled);

    void setHelperText(String text);

    void setPhoneHint(String hint);

    void showDialog(String title, String message, String buttonText, Function1 onResult, Function0 onDismiss);
}
