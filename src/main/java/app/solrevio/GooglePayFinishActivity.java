package app.solrevio;

import com.zenrenix.taxophone.view.activities.GooglePayBaseActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

public abstract class GooglePayFinishActivity extends GooglePayBaseActivity {
    @Override
    public void onBackPressed() {
        finish();
    }

    /** Builds the screen's component and injects its fields; runs in onCreate before use. */
    protected abstract void injectDependencies();

    /** Shows the error's message, then tells the caller the screen is done with it. */
    protected void showError(Throwable error, BaseActivity.Callback callback) {
        showErrorMessage(error != null ? error.getMessage() : null);
        if (callback != null) {
            callback.onDone();
        }
    }

    /** The screen asked to close: handled as a back press, so the subclass's back handling runs. */
    protected void onHide() {
        onBackPressed();
    }
}
