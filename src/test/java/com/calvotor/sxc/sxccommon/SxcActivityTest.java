/*
 * Checks SxcActivity's lifecycle. Setup makes the activity both its own current activity and
 * Unity's, marks it active, and creates the purchase and notification managers. Pause clears the
 * active flag, and destroy clears the activity and the notification manager.
 */
package com.calvotor.sxc.sxccommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calvotor.sxc.Device;
import com.calvotor.sxc.sxcnotification.SxcNotificationManager;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SxcActivityTest
{
    @Test
    public void startCreatesAndDrivesTheDelegatesAndShutdownDisposesThem()
    {
        Device.installBilling();
        ActivityController<SxcActivity> controller = Robolectric.buildActivity(SxcActivity.class).setup();
        SxcActivity activity = controller.get();
        assertSame(activity, SxcActivity.getActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("com.calvotor.sxc", activity.getPackageName());
        assertTrue(activity.isActive());
        assertNotNull(PurchaseManager.getInstance());
        assertNotNull(SxcNotificationManager.getInstance());

        PurchaseManager.getInstance().initialize("Shop");
        // Billing setup runs in the background, so the test waits for canMakePayments to turn true
        // instead of asserting it at once.
        Device.waitUntil(() -> PurchaseManager.getInstance().canMakePayments());

        // Pause alone is enough to turn isActive off; destroy is not needed for that.
        controller.pause();
        assertFalse(activity.isActive());
        controller.stop().destroy();
        assertNull(SxcActivity.getActivity());
        assertNull(SxcNotificationManager.getInstance());
        // the billing service is unbound once the restore query has finished
        Device.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() == 1);
    }
}
