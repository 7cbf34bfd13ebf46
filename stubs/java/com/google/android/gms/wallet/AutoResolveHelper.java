// Stand-in for Google Pay's AutoResolveHelper (no registry serves play-services-wallet): when the payment task completes,
// the activity gets onActivityResult(requestCode, ...): RESULT_OK with the PaymentData in the Intent, or RESULT_CANCELED
// when the task failed or was cancelled (the stand-in PaymentsClient's default).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AutoResolveHelper {

    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, completed -> {
            PaymentData paymentData = completed.isSuccessful() ? completed.getResult() : null;
            if (paymentData != null) {
                Intent data = new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, paymentData.toJson());
                deliver(activity, requestCode, Activity.RESULT_OK, data);
            } else {
                deliver(activity, requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    // onActivityResult is protected; the result is handed to the activity's own override.
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
