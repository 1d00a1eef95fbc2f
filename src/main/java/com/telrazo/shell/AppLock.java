/*
 * Locks an activity behind a six-digit M-PIN, with a fingerprint prompt or the phone's screen-lock
 * confirmation as other ways to unlock. The PIN is checked against an HMAC-SHA256 value computed
 * with a key held in the Android keystore. The host calls lock() when it stops and showIfLocked()
 * when it starts, and it must pass activity results to onCredentialResult so screen-lock
 * confirmations can finish. A stored "verifier" preference is the only on/off switch: enrolling
 * writes the salt and verifier, and turning off clears the whole preferences file. The locked and
 * hasShown flags live in each instance, while the failure count and retry deadline persist in
 * preferences.
 */
package com.telrazo.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

final class AppLock {
    /**
     * Request code given to startActivityForResult, so onCredentialResult can pick out its own
     * result from others the host receives.
     */
    private static final int CONFIRM_DEVICE = 812;
    private static final String KEY_ALIAS = "telrazo.app_lock.v1";
    private final Activity activity;
    private AlertDialog unlockDialog;
    /**
     * True while the unlock dialog must block use; set by lock() and by the first showIfLocked of
     * a new instance, and cleared only by unlock() or turning off.
     */
    private boolean locked;
    /**
     * Marks that this instance has already been shown, has enrolled or has unlocked, so only a
     * fresh instance forces itself locked.
     */
    private boolean hasShown;
    /**
     * Holds one pending action at a time; a second confirmDevice call before the result comes back
     * replaces it. It is cleared on every result, so it runs at most once.
     */
    private Runnable afterDeviceConfirmation;

    AppLock(Activity activity) {
        this.activity = activity;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("telrazo_app_lock", Activity.MODE_PRIVATE);
    }

    /**
     * The lock counts as on exactly when a verifier is stored; a salt alone does not turn it on.
     */
    private boolean enabled() {
        return prefs().contains("verifier");
    }

    void lock() {
        // With no verifier stored, this leaves locked false, so the next showIfLocked shows
        // nothing.
        locked = enabled();
    }

    void settings() {
        // Returns with no dialog while locked, so changing or turning off the lock needs an
        // unlocked app and then a screen-lock confirmation.
        if (locked) return;
        // When the lock is off, the neutral label is null and AlertDialog leaves that button out.
        new AlertDialog.Builder(activity)
                .setTitle("App lock")
                .setMessage("Set a six-digit M-PIN. You can also unlock with an enrolled fingerprint on supported devices.")
                .setPositiveButton(enabled() ? "Change M-PIN" : "Set M-PIN",
                        (dialog, which) -> confirmDevice(this::enroll))
                .setNeutralButton(enabled() ? "Turn off" : null, (dialog, which) -> confirmDevice(() -> {
                    // commit() writes synchronously and removes the verifier, salt, failure count
                    // and retry deadline together. The keystore key stays and is reused by the
                    // next enrollment.
                    prefs().edit().clear().commit();
                    locked = false;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    if (unlockDialog != null) unlockDialog.dismiss();
                }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * createConfirmDeviceCredentialIntent returns null when the phone has no secure screen lock;
     * the action is then dropped and only a toast is shown.
     */
    private void confirmDevice(Runnable action) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        Intent intent = keyguard == null ? null : keyguard.createConfirmDeviceCredentialIntent(
                "TelraZo app lock", "Confirm your phone screen lock.");
        if (intent == null) {
            message("Set a screen lock in Android settings first.");
            return;
        }
        afterDeviceConfirmation = action;
        activity.startActivityForResult(intent, CONFIRM_DEVICE);
    }

    void onCredentialResult(int request, int result) {
        if (request != CONFIRM_DEVICE) return;
        Runnable action = afterDeviceConfirmation;
        afterDeviceConfirmation = null;
        // On success the lock is lifted before the action runs, so an enrollment dialog opens over
        // an unlocked app. A cancelled confirmation just drops the action.
        if (result == Activity.RESULT_OK && action != null) {
            unlock();
            action.run();
        }
    }

    void showIfLocked() {
        if (!enabled()) return;
        // FLAG_SECURE keeps window content out of screenshots and recent-apps previews whenever
        // the lock is enabled; it is cleared only by turning the lock off.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A new instance starts locked the first time it is shown.
        if (unlockDialog == null && !hasShown) locked = true;
        hasShown = true;
        // && binds tighter than ||, so this returns when unlocked or when a dialog is already
        // showing, and repeated onStart calls never stack dialogs.
        if (!locked || unlockDialog != null && unlockDialog.isShowing()) return;
        EditText pin = pinField("M-PIN");
        // The Unlock and negative buttons get null listeners here and real ones after show(),
        // because builder listeners dismiss the dialog on click. Attaching them to the buttons
        // keeps the dialog open after a wrong PIN.
        unlockDialog = new AlertDialog.Builder(activity)
                .setTitle("TelraZo is locked").setView(fields(pin)).setCancelable(false)
                .setPositiveButton("Unlock", null)
                .setNeutralButton("Close app", (dialog, which) -> activity.finish())
                .setNegativeButton(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? "Fingerprint" : "Phone lock", null).create();
        unlockDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        unlockDialog.show();
        // getButton only returns the buttons once the dialog has been shown, so this must follow
        // show().
        unlockDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> checkPin(pin));
        unlockDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(view -> biometric());
    }

    private void enroll() {
        EditText first = pinField("New six-digit M-PIN");
        EditText second = pinField("Confirm M-PIN");
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Set M-PIN")
                .setView(fields(first, second))
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String pin = first.getText().toString();
            // Both entries must be exactly six digits and equal. For example, "12345" fails the
            // pattern, and "123456" against "123457" fails the equality check; both cases set the
            // error on the second field.
            if (pin.matches("[0-9]{6}") && pin.contentEquals(second.getText())) {
                // A fresh 32-byte salt on each enrollment means changing the PIN replaces both the
                // salt and the verifier.
                byte[] salt = new byte[32];
                new SecureRandom().nextBytes(salt);
                try {
                    String verifier = Base64.encodeToString(verifyValue(pin, salt, true), Base64.NO_WRAP);
                    // clear() first also drops the failure count and retry deadline left from the
                    // previous PIN.
                    boolean saved = prefs().edit().clear()
                            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                            .putString("verifier", verifier)
                            .commit();
                    if (!saved) { message("M-PIN could not be saved."); return; }
                    // Stops this instance's next showIfLocked from forcing a lock; locked stays
                    // false until the next lock().
                    hasShown = true;
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    dialog.dismiss();
                    message("App lock is on.");
                } catch (GeneralSecurityException | IOException e) {
                    message("M-PIN could not be saved on this device.");
                }
            } else second.setError("Enter the same six digits in both fields.");
        });
    }

    private void checkPin(EditText field) {
        long now = System.currentTimeMillis();
        // retry_after holds wall-clock milliseconds, and the default of 0 means no wait is in
        // force.
        if (now < prefs().getLong("retry_after", 0)) {
            field.setError("Try again in a minute or use your phone lock."); return;
        }
        String pin = field.getText().toString();
        if (!pin.matches("[0-9]{6}")) { field.setError("Enter six digits."); return; }
        try {
            byte[] salt = Base64.decode(prefs().getString("salt", ""), Base64.NO_WRAP);
            byte[] saved = Base64.decode(prefs().getString("verifier", ""), Base64.NO_WRAP);
            // MessageDigest.isEqual compares the two byte arrays. Passing create=false makes a
            // missing key throw rather than quietly creating a new key that could never match.
            if (MessageDigest.isEqual(saved, verifyValue(pin, salt, false))) { unlock(); return; }
            // On the fifth wrong PIN the count resets to 0 and a one-minute deadline is set. For
            // example, a stored count of 4 plus one miss gives 5, so the count is stored as 0 and
            // retry_after becomes now+60000; misses one to four keep retry_after at 0.
            int failures = prefs().getInt("failures", 0) + 1;
            prefs().edit().putInt("failures", failures >= 5 ? 0 : failures)
                    .putLong("retry_after", failures >= 5 ? now + 60000 : 0).commit();
            field.setText("");
            field.setError(failures >= 5
                    ? "Wait one minute or use your phone lock."
                    : "Incorrect M-PIN.");
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // Covers a missing keystore key, keystore failures and malformed stored Base64
            // (IllegalArgumentException); the screen-lock path still unlocks in these cases.
            field.setError("Use your phone lock to unlock and reset your M-PIN.");
        }
    }

    private void biometric() {
        // Below API 28 there is no BiometricPrompt, so this button falls back to screen-lock
        // confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            confirmDevice(this::unlock); return;
        }
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle("Unlock TelraZo")
                .setNegativeButton("Use phone screen lock", activity.getMainExecutor(),
                        (dialog, which) -> confirmDevice(this::unlock)).build();
        prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlock();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        // Only these errors fall back to the screen lock; a cancel or other error
                        // leaves the unlock dialog up for another try.
                        if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                                || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                                || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                            confirmDevice(() -> unlock());
                        }
                    }
                });
    }

    private void unlock() {
        locked = false;
        hasShown = true;
        // Any successful unlock, including fingerprint or screen lock, also lifts the one-minute
        // wait and resets the count.
        prefs().edit().remove("failures").remove("retry_after").commit();
        if (unlockDialog != null) unlockDialog.dismiss();
    }

    /**
     * Computes HMAC-SHA256 over the salt followed by the PIN's ASCII bytes, using a key that stays
     * inside the Android keystore, so the stored verifier can only be checked with that key on
     * this device.
     */
    private static byte[] verifyValue(String pin, byte[] salt, boolean create)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before its entries
        // can be read.
        store.load(null);
        // Only enrollment creates the key, and only when the alias is absent, so a PIN change
        // reuses the existing key.
        if (create && !store.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKey();
        }
        Key key = store.getKey(KEY_ALIAS, null);
        if (key == null) throw new GeneralSecurityException("Missing app lock key");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        mac.update(salt);
        return mac.doFinal(pin.getBytes(StandardCharsets.US_ASCII));
    }

    private EditText pinField(String label) {
        EditText field = new EditText(activity);
        field.setSingleLine();
        field.setHint(label);
        field.setContentDescription(label);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // LengthFilter stops typing at six characters; shorter entries are still rejected later by
        // the digit pattern.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        return field;
    }

    private LinearLayout fields(EditText... entries) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, for example 72 px at a density of 3.0.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, 0, pad, 0);
        for (EditText entry : entries) layout.addView(entry);
        return layout;
    }

    private void message(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    }
}
