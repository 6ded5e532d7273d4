package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheAppWithItsPluginsAndChannel() {
        // start idles the main looper before returning, so the page load and plugin setup have
        // already run.
        MainActivity activity = WebViewStandIns.start(new Intent(Intent.ACTION_MAIN));
        Bridge bridge = activity.getBridge();
        assertEquals("https://eu-pdf.de/app/", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Each plugin name doubles as the assertion message, so a failure names the missing
        // plugin.
        for (String name : new String[] {"NativeAuth", "NativeFiles", "NativeChrome", "Huelle", "ApkUpdate", "SplashScreen"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("nachrichten");
        assertEquals(activity.getString(R.string.kanal_nachrichten), channel.getName());
    }
}
