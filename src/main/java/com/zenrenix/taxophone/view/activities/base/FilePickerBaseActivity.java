/*
 * Base activity that opens a system chooser for picking files and hands the picked items to a
 * subclass. launchPicker stores an optional finish listener, builds the picker intent through
 * ThemeUtils and starts the chooser. onActivityResult turns a successful result into a list for
 * onFilesPicked and then notifies the listener.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backpress.BackPressActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.ThemeUtils;

import java.util.List;

public abstract class FilePickerBaseActivity extends BackPressActivity {
    /**
     * Request code that ties the chooser's result back to this class; results under any other code
     * skip the picking logic.
     */
    private static final int FILE_PICKER_CODE = 0x3B1;

    @Nullable
    private OrdersHistoryActivity.FinishListener pendingCallback;

    protected abstract void onFilesPicked(@NonNull List<?> files);

    /**
     * Запустить выбор файлов из внешних источников.
     */
    protected void launchPicker(boolean isSingleSelection, @Nullable OrdersHistoryActivity.FinishListener finishListener) {
        // Only one listener is held, so a second launch before a result replaces the first.
        pendingCallback = finishListener;

        Intent intent = ThemeUtils.createPickerIntent(isSingleSelection);

        String chooserTitle = getChooserTitle(isSingleSelection);

        Intent chooser = Intent.createChooser(intent, chooserTitle);

        startActivityForResult(chooser, FILE_PICKER_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Files are delivered first and the listener is told afterwards, and only for RESULT_OK; a
        // cancelled chooser skips both.
        if (resultCode == RESULT_OK && requestCode == FILE_PICKER_CODE) {
            onFilesPicked(ThemeUtils.getPickedFiles(data));
            OrdersHistoryActivity.FinishListener finishListener = pendingCallback;

            if (finishListener != null) {
                finishListener.onDone();
            }
        }
        // Cleared on every result, including cancels and other request codes.
        pendingCallback = null;
    }

    /**
     * Получить подпись к диалогу, который позволит выбрать файлы.
     */
    private static String getChooserTitle(boolean isSingleSelection) {
        Context context = TaxophoneApplication.instance();
        return isSingleSelection
                ? context.getString(R.string.image_picker_single_selection_title)
                : context.getString(R.string.image_picker_multi_selection_title);
    }
}
