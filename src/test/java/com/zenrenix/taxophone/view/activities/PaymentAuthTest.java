package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import app.payments.PaymentManager;
import stubserver.StubServer;

@RunWith(TaxophoneTestRunner.class)
public class PaymentAuthTest {

    /** A payment waits for the bank's confirmation: the screen shows the gate's page, and OK hands the result back. */
    @Test
    public void confirmingAPaymentOnTheBankPage() {
        Activity caller = AppDriver.launch();
        String page = StubServer.baseUrl() + "payments/confirm";
        PaymentManager.getInstance().setComment(page);
        PaymentAuthActivity.startForPayment(caller);
        Activity auth = AppDriver.next(caller);

        WebView web = findWebView(auth.findViewById(R.id.payment_auth_container));
        assertEquals(page, Shadows.shadowOf(web).getLastLoadedUrl());
        tapped(auth.findViewById(R.id.payment_auth_button)).performClick();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(auth).getResultCode());
    }

    /** The view of the button that takes the tap (the footer passes its listener to its content). */
    private static android.view.View tapped(android.view.View view) {
        if (view.hasOnClickListeners() || !(view instanceof android.view.ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View child = tapped(((android.view.ViewGroup) view).getChildAt(i));
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
