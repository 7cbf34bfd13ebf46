package app.solrevio;

import com.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

public abstract class GooglePayFinishActivity extends GooglePayBaseActivity {
    @Override
    public void onBackPressed() {
        finish();
    }
}
