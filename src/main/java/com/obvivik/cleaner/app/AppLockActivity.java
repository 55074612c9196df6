/*
 * Shows the lock screen for the package in the "target_package" extra and checks the typed
 * password against the stored one on each attempt. On success it marks that package unlocked in
 * AppLockState, relaunches it and closes. Cancel and Back both go to the home screen instead of
 * returning to the locked app.
 */
package com.obvivik.cleaner.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class AppLockActivity extends Activity {

    /**
     * Empty means no target, so the title and icon keep their layout defaults and a correct
     * password only closes the screen.
     */
    private String targetPackage = "";
    private EditText passwordInput;
    private TextView statusText;
    private TextView btnToggleVisibility;
    private boolean isPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        // A missing extra becomes "" so later isEmpty checks never meet null.
        targetPackage = getIntent().getStringExtra("target_package");
        if (targetPackage == null) {
            targetPackage = "";
        }

        ImageView appIcon = findViewById(R.id.app_icon);
        TextView appTitle = findViewById(R.id.app_title);
        statusText = findViewById(R.id.status_text);
        passwordInput = findViewById(R.id.password_input);
        btnToggleVisibility = findViewById(R.id.btn_toggle_visibility);
        Button btnUnlock = findViewById(R.id.btn_unlock);
        Button btnCancel = findViewById(R.id.btn_cancel);

        // Load App Name and Icon for lock identification
        if (!targetPackage.isEmpty()) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(targetPackage, 0);
                String appName = pm.getApplicationLabel(appInfo).toString();
                Drawable icon = pm.getApplicationIcon(appInfo);
                appIcon.setImageDrawable(icon);
                appTitle.setText(appName + " is Locked");
            } catch (Exception e) {
                appTitle.setText("App is Locked");
            }
        }

        btnToggleVisibility.setOnClickListener(v -> {
            isPasswordVisible = !isPasswordVisible;
            if (isPasswordVisible) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                btnToggleVisibility.setText("HIDE");
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                btnToggleVisibility.setText("SHOW");
            }
            // Puts the cursor back at the end of the text after the input type changes.
            passwordInput.setSelection(passwordInput.getText().length());
        });

        // The keyboard's Done key does the same as the unlock button; returning true consumes the
        // action.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verifyPassword();
                return true;
            }
            return false;
        });

        btnUnlock.setOnClickListener(v -> verifyPassword());

        btnCancel.setOnClickListener(v -> {
            exitToHomeScreen();
        });

        passwordInput.requestFocus();
    }

    private void verifyPassword() {
        String enteredPassword = passwordInput.getText().toString();
        android.content.SharedPreferences prefs = getSharedPreferences("ShieldGuardAppLockPrefs", MODE_PRIVATE);
        // Uses "app_lock_password" first, then "app_lock_pin", then "1234" when neither is saved.
        // Example: only a pin "0000" is stored, so "0000" is the expected entry.
        String savedPassword = prefs.getString("app_lock_password", prefs.getString("app_lock_pin", "1234"));

        if (enteredPassword.equals(savedPassword)) {
            if (!targetPackage.isEmpty()) {
                // Must happen before the relaunch, so that when the target's window appears the
                // service finds it unlocked and does not open the lock screen again.
                AppLockState.setTemporarilyUnlocked(targetPackage);

                // Bring the unlocked application back to the front
                try {
                    // Null when the target has no launchable activity; the screen then just
                    // closes.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(targetPackage);
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                } catch (Exception ignored) {}
            }
            finish();
            overridePendingTransition(0, 0);
        } else {
            statusText.setText("Incorrect password. Try again.");
            statusText.setTextColor(0xFFEF4444); // Red alert color
            // A wrong entry clears the field so the next attempt starts empty.
            passwordInput.setText("");
            passwordInput.requestFocus();
        }
    }

    /**
     * Opening the launcher also makes the service clear every temporary unlock.
     */
    private void exitToHomeScreen() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back leads home too, so it never uncovers the locked app.
        exitToHomeScreen();
    }
}
