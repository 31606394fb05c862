/*
 * Starts LoginActivity with the app's launcher intent and checks the privacy dialog it shows.
 * Agreeing is remembered, so a second start shows no dialog. The neutral button opens the policy
 * through a view intent, and the negative button finishes the screen. After each click the main
 * looper is idled so the dialog's handlers run before the checks.
 */
package com.dh.aybs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The privacy dialog on first start. */
@RunWith(RobolectricTestRunner.class)
public class LoginPrivacyTest {

    static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the intent the home screen would send to start the app.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static AlertDialog start() {
        Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
        // The latest dialog is null when the start showed none, which the second start relies on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void agreeingIsStoredAndTheNextStartAsksNoMore() {
        AlertDialog dialog = start();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Forgets the first dialog so getLatestAlertDialog can only return one shown by the second
        // start.
        ShadowAlertDialog.reset();
        // Null because the agreement stored by the first click is read and the dialog is skipped.
        assertNull(start());
    }

    @Test
    public void refusingClosesAndThePolicyLinkOpens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button opens the policy without dismissing the dialog, which is why its
        // negative button can still be pressed afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.portal.example/aybsApp/yszc.html", link.getDataString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }
}
