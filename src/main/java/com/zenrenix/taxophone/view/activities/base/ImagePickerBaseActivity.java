/*
 * Opens a system chooser for picking one or many images and, once the user confirms, passes the
 * chosen image URIs to the subclass through onImagesPicked and then runs the optional finish
 * callback. openImagePicker stores the callback in a field that onActivityResult reads and then
 * clears, so only one pick should be in flight at a time.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

import java.util.List;

public abstract class ImagePickerBaseActivity extends GooglePayBaseActivity {
    /**
     * Every picker launch uses this code, single or multiple selection, so a result is matched by
     * this code alone.
     */
    private static final int MULTI_SELECTION_REQUEST_CODE = 945;
    private OrdersHistoryActivity.FinishListener callback;

    private static String getPickerTitle(boolean allowMultipleSelection) {
        Context context = TaxophoneApplication.instance();
        return context.getString(allowMultipleSelection
                ? R.string.image_picker_multi_selection_title
                : R.string.image_picker_single_selection_title);
    }

    protected abstract void onImagesPicked(List<String> uriList);

    protected void openImagePicker(boolean allowMultipleSelection, OrdersHistoryActivity.FinishListener callback) {
        this.callback = callback;
        Intent createChooser = Intent.createChooser(
                ThemeUtils.createImagePickerIntent(allowMultipleSelection),
                getPickerTitle(allowMultipleSelection)
        );
        startActivityForResult(createChooser, MULTI_SELECTION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pickerResult) {
        super.onActivityResult(requestCode, resultCode, pickerResult);
        if (resultCode == Activity.RESULT_OK && requestCode == MULTI_SELECTION_REQUEST_CODE) {
            // The subclass gets the URIs before the callback runs.
            onImagesPicked(ThemeUtils.getPickedImages(pickerResult));
            if (callback != null) {
                callback.onDone();
            }
        }
        // The callback is cleared on every result, including a cancelled one or one for another
        // request code, so it can fire at most once per launch.
        callback = null;
    }
}
