/*
 * Tests the login screen through AppDriver. A login must send LIST with the typed account, and the
 * next login screen must come back filled from the stored account. Switching Remember off must be
 * saved at once and leave the next screen empty. Both Cancel and Back must kill the process.
 */
package com.cyrorex.mobilecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class LoginActivityTest extends AppDriver {
    private static String typed(LoginActivity login, int field) {
        return ((TextView) login.findViewById(field)).getText().toString();
    }

    @Test
    public void loginAsksTheServerForTheCamerasAndRemembersTheAccount() {
        listCameras();
        // The server logs each list request as "LIST server: " followed by the line it received,
        // so this shows that the typed user and password reached it.
        assertTrue(standIn.requests().contains("LIST server: LIST admin 1234"));

        // A new login screen can only show the account if the earlier login stored it.
        LoginActivity next = loginScreen();
        assertEquals(USER, typed(next, R.id.editText1));
        assertEquals(PASSWORD, typed(next, R.id.editText2));
        assertEquals("localhost:" + standIn.port(), typed(next, R.id.editText3));
        assertTrue(next.findViewById(R.id.ImageButton_Remember).isSelected());
    }

    @Test
    public void rememberOffIsStoredAtOnceAndClearsTheAccount() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.ImageButton_Remember).performClick();
        // The default passed here is true, so reading false proves the click itself stored the
        // setting, before any login.
        assertFalse(login.getSharedPreferences("MobileCam", Context.MODE_PRIVATE).getBoolean("REMEMBER", true));
        // This login must not store the account either.
        login(login, PASSWORD);

        LoginActivity next = loginScreen();
        assertFalse(next.findViewById(R.id.ImageButton_Remember).isSelected());
        assertEquals("", typed(next, R.id.editText1));
        assertEquals("", typed(next, R.id.editText2));
        assertEquals("", typed(next, R.id.editText3));
    }

    @Test
    public void cancelAndBackEndTheProcess() {
        loginScreen().findViewById(R.id.ImageButton_LoginCancel).performClick();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The record is cleared so that the check after Back proves Back killed the process, not
        // the earlier Cancel.
        ShadowProcess.clearKilledProcesses();
        loginScreen().onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
