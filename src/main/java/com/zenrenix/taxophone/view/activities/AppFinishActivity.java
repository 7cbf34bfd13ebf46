/*
 * Turns back presses into a two-step exit. The first press shows a hint. A second press within two
 * seconds closes every activity in the task. onDestroy then runs exitAction, if one is set, and
 * ends the process.
 */
package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AppFinishActivity extends BaseActivity{

    private int backPressCount;
    private Disposable exitTimer;

    /**
     * Optional hook for subclasses. It runs only on a confirmed exit and is cleared in every
     * onDestroy.
     */
    protected Runnable exitAction;

    private void resetBackPressCount(){
        backPressCount = 0;
    }

    private void showExitToast(){
        showErrorById(R.string.exit_toast_msg);
    }

    // Forgets the back presses two seconds after the last one.
    private void startExitTimer(){
        exitTimer = Completable.timer(2000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(this::resetBackPressCount, ErrorLogger.getInstance()::logException);
    }

    @Override
    public void onBackPressed() {
        startExitTimer();
        // The timer restarts before the count rises. For example, presses at 0 s and 1.5 s reach 2
        // and exit. A press at 2.5 s finds the count reset to 0 and only shows the hint again.
        backPressCount++;
        if (backPressCount == 2){
            if (snackbar != null) {
                snackbar.dismiss();
            }
            finishAffinity();
        } else if (backPressCount < 2) {
            showExitToast();
        }
    }

    @Override
    protected void onDestroy() {
        if (exitTimer != null && !exitTimer.isDisposed()){
            exitTimer.dispose();
        }

        if (backPressCount == 2 && exitAction != null){
            exitAction.run();
        }

        exitAction = null;

        super.onDestroy();
        // A confirmed exit also ends the process.
        if (backPressCount == 2){
            Runtime.getRuntime().exit(0);
        }
    }
}
