/*
 * Opens sign-in after a city is chosen and tries two refusals. A seven-digit phone shows the error
 * and gets no code from the server. A full phone with a wrong code shows the 101 error dialog,
 * empties the code input and keeps the screen open. Last, the server must refuse a session for
 * that phone.
 */
package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** A phone too short and a wrong code are refused on the sign-in screen, and no session opens at the server. */
@RunWith(TaxophoneTestRunner.class)
public class SignInRefusalsTest {

    @Test
    public void shortPhoneAndWrongCodeAreRefused() {
        Activity auth = AppDriver.openSignIn(AppDriver.chooseCity());

        AppDriver.askCode(auth, "7900123");
        assertNotNull(AppDriver.findText(auth.getWindow().getDecorView(), auth.getString(R.string.activity_end_auth_error)));
        assertNull(StubServer.codeFor("7900123"));

        AppDriver.askCode(auth, "79007654321");
        String code = StubServer.codeFor("79007654321");
        // The typed code always differs from the one sent: "1111" when the server sent "0000",
        // otherwise "0000" (a sent "4821" gives "0000").
        AppDriver.typeCode(auth, code.equals("0000") ? "1111" : "0000");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(auth.getString(R.string.activity_end_auth_error_101), message.getText().toString());
        assertEquals("", ((TextView) auth.findViewById(R.id.auth_view_code_input)).getText().toString());
        assertFalse(auth.isFinishing());
        // The server call must throw an AssertionError; if it answers, the IllegalStateException
        // escapes the catch and fails the test.
        try {
            AppDriver.server("client/clients", "79007654321");
            throw new IllegalStateException("the server opened a session");
        } catch (AssertionError refused) {
            // the server answers "not signed in"
        }
    }
}
