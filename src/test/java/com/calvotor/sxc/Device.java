/*
 * Robolectric setup helpers for the example and the tests. installBilling registers a billing
 * service object so IabHelper can find it and bind to it, and setPnoteServer writes the manifest
 * meta-data that PnoteUtil reads. waitForBilling and waitUntil drive the paused main looper until
 * background work has posted its results.
 */
package com.calvotor.sxc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.calvotor.sxc.sxcnotification.PnoteUtil;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the device and the app's settings give, set up under Robolectric for the example and the tests.
 */
public final class Device
{
    private Device()
    {
    }

    /** The Play Store's billing service, as a device with the Play Store has it: the stand-in. */
    public static InAppBillingService installBilling()
    {
        Application application = RuntimeEnvironment.getApplication();
        InAppBillingService billing = new InAppBillingService(application);
        ComponentName name = new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName());
        // The service must be both known to the package manager and matched by the bind action,
        // because IabHelper checks queryIntentServices before calling bindService.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(application.getPackageManager()).addIntentFilterForService(name, new IntentFilter(InAppBillingService.BIND_ACTION));
        // bindService for this component then connects to the given object.
        shadowOf(application).setComponentNameAndServiceForBindService(name, billing);
        return billing;
    }

    /** Play services, the package com.google.android.gms. */
    public static void installPlayServices()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The app's setting of the Pnote server's address. */
    public static void setPnoteServer(String url)
    {
        Application application = RuntimeEnvironment.getApplication();
        // Edits the package manager's own record, which PnoteUtil's getApplicationInfo call reads
        // back.
        ApplicationInfo info = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo;
        if (info.metaData == null)
            info.metaData = new Bundle();
        info.metaData.putString(PnoteUtil.SERVER_URL_KEY, url);
    }

    /** Waits until IabHelper's work is done and its results have reached the main thread. */
    public static void waitForBilling()
    {
        // Done once no thread named IabHelper, the name IabHelper gives its worker threads, is
        // alive; the extra idle in waitUntil then runs the result they posted.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("IabHelper")));
    }

    /** Runs the main looper until done holds, for work that other threads hand back to it. */
    public static void waitUntil(BooleanSupplier done)
    {
        // Gives up after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // idle runs what is queued on the main looper now; anything other threads post later
            // is caught on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                // Runs anything posted between the first idle and the check, such as a result a
                // worker posted just before it ended.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
