/*
 * Starts the main screen and checks that the application object is App, that four mode buttons are
 * shown with the expected labels in order, and that an AdView banner is shown.
 */
package com.zenveren.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ActivityTests {
    @Test
    public void appStartsOnMainScreenWithFourModesAndBanner() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity main = open(MainActivity.class, null);
        // The two arrays match by index, so button i must carry words[i]; reordering one without
        // the other fails the test.
        int[] buttons = {R.id.ai_button, R.id.two_player_button, R.id.bluetooth_button, R.id.online_button};
        String[] words = {"A.I.", "Two players", "Bluetooth", "Online"};
        for (int i = 0; i < buttons.length; i++) {
            TextView button = main.findViewById(buttons[i]);
            assertTrue(button.isShown());
            assertEquals(words[i], button.getText().toString());
        }
        View banner = main.findViewById(R.id.adView);
        assertTrue(banner instanceof AdView && banner.isShown());
    }
}
