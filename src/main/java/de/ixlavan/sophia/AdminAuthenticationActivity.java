/*
 * Guards the admin screen with a numeric keypad capped at four digits. When a selection is made it
 * is compared with the configured admin code: a match opens AdminActivity, any other entry simply
 * closes this screen. The sound manager is set up in onResume and released in onPause, so it is
 * active only while this screen is in front.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.audio.SoundManager;
import de.ixlavan.sophia.widget.Keypad;

import java.io.IOException;

import org.json.JSONException;

public class AdminAuthenticationActivity extends VolumeControlledActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_with_content);
        setTitle(getString("admin.nav.title"));

        displayBattery();

        final FrameLayout container =
            (FrameLayout) this.findViewById(R.id.content_container);
        final Keypad.KeypadConfig config = new Keypad.KeypadConfig(getResources());
        config.setMaxDigitCount(4);

        final Keypad keypad = new Keypad(this);
        keypad.setConfig(config);
        keypad.setController(new Keypad.KeypadController() {

            public void onStartEntering() {}

            public void onCancel() {}

            public void onDigitEntered(String digit) {}

            public void onMaxDigitsEntered(int digitCount) {}

            public void onSelect(String selection) {
                if (getAdminCode().equals(selection)) {
                    startAdminView();
                }
                else {
                    finish();
                }
            }

            // Every code is reported valid so that each selection reaches onSelect, where the real
            // comparison happens.
            public boolean isValidCode(String code) {
                return true;
            }

            public String getDetailText(String code) {
                return null;
            }
        });

        container.addView(keypad);
    }

    /**
     * The admin code of the config with the museum's external one merged in.
     */
    private String getAdminCode() {
        try {
            // Read again on each selection, so config changes apply without restarting the screen.
            return AppConfig.read(this, true).settings.adminCode;
        } catch (IOException | JSONException e) {
            // On a read or parse failure the default code still allows admin access.
            return AppConfig.DEFAULT_ADMIN_CODE;
        }
    }

    private void startAdminView() {
        startActivity(
            new Intent(this, AdminActivity.class)
        );

        // Finishing here keeps the keypad out of the back stack, so Back from the admin screen
        // does not return to it.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the init call in onResume.
        SoundManager.getInstance().cleanup();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SoundManager.getInstance().init(this);
    }
}
