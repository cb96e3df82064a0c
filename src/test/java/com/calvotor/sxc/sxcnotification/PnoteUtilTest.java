/*
 * Tests that a notification's mid reaches the Pnote server as a read only after the device has
 * been registered there. Before each test a server is started with key, app id and secret, Device
 * is pointed at it, and the plug-in is configured with those credentials. The server's reads,
 * devices and handled collections show what arrived.
 */
package com.calvotor.sxc.sxcnotification;

import static com.calvotor.sxc.Device.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvotor.sxc.Device;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pnote.PnoteServer;

@RunWith(RobolectricTestRunner.class)
public class PnoteUtilTest
{
    private PnoteServer server;

    @Before
    public void start() throws Exception
    {
        server = new PnoteServer("app-1", "key-1", "secret-1");
        Device.setPnoteServer(server.start());
        Device.installPlayServices();
        SxcNotificationManager.settingPnote("key-1", "app-1", "secret-1");
        SxcNotificationManager.settingNoahID("noah-9");
        SxcNotificationManager.setFirebaseInitializeInfo("1234", "", "", "", "", "");
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void launchOrNewIntentWithAMidRegistersTheDeviceThenSendsTheRead() throws Exception
    {
        // launched from a notification before the game has a token: nothing is sent, the mid waits
        ActivityController<SxcActivity> controller = Robolectric.buildActivity(SxcActivity.class, new Intent().putExtra("mid", "m-1")).setup();
        SxcNotificationManager manager = SxcNotificationManager.getInstance();
        // No token exists before firebaseInitialize, so registration returns false, and the mid
        // from the launch intent is kept instead of sent.
        assertEquals(false, manager.registerInBackground());
        SxcNotificationManager.firebaseInitialize();
        String token = manager.getToken();
        // Once a token exists, registration succeeds. The device is stored under its token with
        // the noah id and advertising id, and then the waiting m-1 is sent.
        assertTrue(manager.registerInBackground());
        waitUntil(() -> server.reads.size() == 1);
        Map<String, String> device = server.devices.get(token);
        assertEquals("noah-9", device.get("noah_id"));
        assertEquals(manager.advertisingId, device.get("advertising_id"));
        assertNotEquals(null, manager.advertisingId);

        // A new intent carrying a mid sends its read because the device is already registered.
        controller.newIntent(new Intent().putExtra("mid", "m-2"));
        waitUntil(() -> server.reads.size() == 2);
        assertEquals(Arrays.asList("m-1", "m-2"), server.reads);

        // Unregistering empties the server's devices, and the next check shows Firebase then gives
        // a different token.
        manager.unregisterInBackground();
        waitUntil(() -> server.devices.isEmpty());
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken("1234", "FCM"));
    }

    @Test
    public void refusedRegistrationSendsNoRead()
    {
        // A wrong secret makes the server refuse registration. It handles exactly one request, and
        // the read for m-3 never follows.
        SxcNotificationManager.settingPnote("key-1", "app-1", "wrong");
        Robolectric.buildActivity(SxcActivity.class).setup();
        SxcNotificationManager.firebaseInitialize();
        SxcNotificationManager.getInstance().retrieveIntent(new Intent().putExtra("mid", "m-3"));
        waitUntil(() -> server.handled.size() == 1);
        assertEquals(Collections.emptyList(), server.reads);
        assertTrue(server.devices.isEmpty());
    }
}
