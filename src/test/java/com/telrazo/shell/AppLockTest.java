/*
 * Robolectric tests of PushActivity's app lock: setting, changing and turning off a six-digit
 * M-PIN, and unlocking after a stop and restart by PIN, fingerprint or the screen-lock fallback,
 * or closing the app instead. The helpers play the user through the options menu and the
 * AlertDialogs, and they answer screen-lock confirmations as activity results. So the steps must
 * follow the dialogs' order: confirm finds a request only after a click has started one.
 */
package com.telrazo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @Test
    public void settingsTurnTheLockOnChangeItAndTurnItOff() throws Exception {
        PushActivity activity = startWithScreenLock();
        enroll(activity, "123456", "123456");
        assertEquals("App lock is on.", ShadowToast.getTextOfLatestToast());

        openSettings(activity);
        // A set PIN is read from the settings dialog itself: its positive button says Change
        // M-PIN, and it says Set M-PIN again once the lock is off, as checked at the end.
        assertEquals("Change M-PIN", latest().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        enroll(activity, "654321", "654321");
        assertEquals("App lock is on.", ShadowToast.getTextOfLatestToast());

        // A cancelled confirmation leaves the lock on; a confirmed one turns it off.
        openSettings(activity);
        // The neutral button asks to turn the lock off. Answering that confirmation with
        // RESULT_CANCELED must leave the lock on, which the button still reading Turn off shows.
        click(latest(), AlertDialog.BUTTON_NEUTRAL);
        confirm(activity, Activity.RESULT_CANCELED);
        openSettings(activity);
        assertEquals("Turn off", latest().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        click(latest(), AlertDialog.BUTTON_NEUTRAL);
        confirm(activity, Activity.RESULT_OK);
        openSettings(activity);
        assertEquals("Set M-PIN", latest().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void stoppedAppUnlocksWithPinFingerprintFallbackOrCloses() throws Exception {
        PushActivity activity = startWithScreenLock();
        enroll(activity, "123456", "123456");
        AlertDialog locked = restart();
        assertEquals("TelraZo is locked", shadowOf(locked).getTitle());
        assertEquals("Incorrect M-PIN.", unlockWith(locked, "000000"));
        unlockWith(locked, "123456");
        assertFalse(locked.isShowing());

        // No fingerprint hardware falls back to the phone's screen lock.
        locked = restart();
        // The negative button opens the fingerprint prompt, and the shadow then ends that session
        // with HW_NOT_PRESENT. The activity is expected to start the screen-lock confirmation,
        // which is answered OK below.
        click(locked, AlertDialog.BUTTON_NEGATIVE);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "No hardware");
        idle();
        confirm(activity, Activity.RESULT_OK);
        assertFalse(locked.isShowing());

        click(restart(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enrollmentAndRetryRules() throws Exception {
        PushActivity activity = startWithScreenLock();
        // Five digits, or two different PINs, leave the error on the second field.
        assertEquals("Enter the same six digits in both fields.", enroll(activity, "12345", "12345"));
        assertEquals("Enter the same six digits in both fields.", enroll(activity, "123456", "123457"));
        assertNull(enroll(activity, "123456", "123456"));

        AlertDialog locked = restart();
        // Worked case: tries one to four answer Incorrect M-PIN., the fifth starts the one-minute
        // wait, and during the wait even the right PIN is refused.
        for (int i = 0; i < 4; i++) unlockWith(locked, "000000");
        assertEquals("Wait one minute or use your phone lock.", unlockWith(locked, "000000"));
        assertEquals("Try again in a minute or use your phone lock.", unlockWith(locked, "123456"));
        // A fingerprint unlock lifts the wait, so the next lock takes the PIN at once.
        click(locked, AlertDialog.BUTTON_NEGATIVE);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(locked.isShowing());
        locked = restart();
        unlockWith(locked, "123456");
        assertFalse(locked.isShowing());
    }

    /**
     * The keyguard shadow is made to report a screen lock, since enroll and the fallback both
     * answer a screen-lock confirmation.
     */
    private static PushActivity startWithScreenLock() throws Exception {
        PushActivity activity = Host.start();
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        return activity;
    }

    private static void openSettings(Activity activity) {
        shadowOf(activity).clickMenuItem(shadowOf(activity).getOptionsMenu().getItem(1).getItemId());
    }

    /** Set or Change M-PIN through the screen-lock confirmation; the second field's error. */
    private static CharSequence enroll(Activity activity, String first, String second) {
        openSettings(activity);
        // Set or Change M-PIN first asks for the screen lock. After confirm answers it, the newest
        // dialog is the PIN form.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        confirm(activity, Activity.RESULT_OK);
        AlertDialog dialog = latest();
        field(dialog, 0).setText(first);
        field(dialog, 1).setText(second);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        return field(dialog, 1).getError();
    }

    private static AlertDialog restart() {
        // Reuses the controller from Host.start. Passing through stop is what the tests expect to
        // bring up the lock.
        Host.controller.pause().stop().restart().resume();
        return latest();
    }

    private static String unlockWith(AlertDialog locked, String pin) {
        field(locked, 0).setText(pin);
        click(locked, AlertDialog.BUTTON_POSITIVE);
        CharSequence error = field(locked, 0).getError();
        // The error is turned into a String because a CharSequence error need not equal a String
        // literal in assertEquals.
        return error == null ? null : error.toString();
    }

    private static void confirm(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // Answers the next pending request that the activity started for a result. The shadow
        // takes that request off its list, so each confirm answers a different one.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, null);
        idle();
    }

    private static EditText field(AlertDialog dialog, int index) {
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(index);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        // AlertDialog buttons deliver their click and dismissal as messages on the main looper, so
        // a click takes effect only after idle.
        dialog.getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
