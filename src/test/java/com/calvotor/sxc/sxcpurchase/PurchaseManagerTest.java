/*
 * Tests PurchaseManager against the device's billing service, reading each outcome from its
 * getters and from the messages sent to the Unity object Shop. Billing work finishes in the
 * background, so every step that starts it is followed by waitForBilling before anything is
 * checked. buyAndPay plays the purchase screen: buy starts it with request code 10001, and the
 * test returns the paid result to SxcActivity under that code.
 */
package com.calvotor.sxc.sxcpurchase;

import static com.calvotor.sxc.Device.waitForBilling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.calvotor.sxc.Device;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest
{
    private SxcActivity activity;
    private PurchaseManager manager;
    private InAppBillingService billing;

    @Before
    public void start()
    {
        // UnityPlayer.messages is static, so it is emptied before each test to keep the expected
        // lists exact.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(SxcActivity.class).setup().get();
        manager = PurchaseManager.getInstance();
    }

    private void initializeWithStore()
    {
        billing = Device.installBilling();
        // 120000000 micros in JPY is read back below as ¥120.
        billing.addProduct("gem", "inapp", "Gem", "A shiny gem", 120000000L, "JPY");
        manager.initialize("Shop");
        waitForBilling();
        assertTrue(manager.canMakePayments());
    }

    /** The user pays for what buy opened, and the purchase screen's result reaches SxcActivity. */
    private void buyAndPay(String sku) throws Exception
    {
        assertTrue(manager.buy(sku, "payload-1"));
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // pay gives the result data for a paid purchase of sku, and SxcActivity forwards it to the
        // manager.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, billing.pay(sku));
        waitForBilling();
    }

    @Test
    public void setupFailsWithoutTheBillingService()
    {
        // No billing service is installed here, so setup ends with payments disallowed and error
        // code 3.
        manager.initialize("Shop");
        waitForBilling();
        assertFalse(manager.canMakePayments());
        assertTrue(manager.isError());
        assertEquals(3, manager.getErrorCode());
        manager.clearError();
        assertFalse(manager.isError());
        // With setup failed, requestProductsInfo sends RequestDidFailWithError, and buy returns
        // false and sends TransactionFailed.
        manager.requestProductsInfo();
        assertFalse(manager.buy("gem", ""));
        assertEquals(Arrays.asList("Shop.RequestDidFailWithError()", "Shop.UpdatedTransactions(TransactionFailed)"), UnityPlayer.messages);
    }

    @Test
    public void setupRestoresUnconsumedPurchases() throws Exception
    {
        initializeWithStore();
        buyAndPay("gem");

        // the app is started again
        activity = Robolectric.buildActivity(SxcActivity.class).setup().get();
        manager = PurchaseManager.getInstance();
        manager.initialize("Shop");
        waitForBilling();
        assertEquals(1, manager.getRemainingTransactionNum());
    }

    @Test
    public void productInfoOfKnownAndUnknownProducts()
    {
        initializeWithStore();
        manager.addProductsId("gem");
        // The store does not know ghost, so its getters return null while gem's are filled in.
        manager.addProductsId("ghost");
        manager.requestProductsInfo();
        waitForBilling();
        assertEquals("Gem", manager.getTitle("gem"));
        assertEquals("A shiny gem", manager.getContent("gem"));
        assertEquals("¥120", manager.getPrice("gem"));
        assertEquals(120000000L, manager.getPriceAmountMicros("gem"));
        assertEquals("JPY", manager.getPriceCurrencyCode("gem"));
        assertEquals("inapp", manager.getProductType("gem"));
        assertEquals(null, manager.getTitle("ghost"));

        // clearProductsId also drops the fetched info, so gem's title is null again.
        manager.clearProductsId();
        assertEquals(null, manager.getTitle("gem"));
        manager.addProductsId("ghost");
        manager.requestProductsInfo();
        // a second request while the first runs fails
        manager.requestProductsInfo();
        waitForBilling();
        // In order: the gem and ghost request completed; the extra request failed at once; the
        // request for ghost alone finished as RequestInvalid.
        assertEquals(Arrays.asList("Shop.RequestDidReceiveResponse(RequestCompleted)", "Shop.RequestDidFailWithError()",
                "Shop.RequestDidReceiveResponse(RequestInvalid)"), UnityPlayer.messages);
    }

    @Test
    public void buyThenCommitAndFinishTheTransaction() throws Exception
    {
        initializeWithStore();
        buyAndPay("gem");
        assertEquals(1, manager.getRemainingTransactionNum());
        assertEquals(1, manager.startTransactionCommit());
        // The transaction ID is taken from inside the parentheses of the OnTransactionCommit
        // message.
        String transactionId = UnityPlayer.messages.get(1).replaceAll(".*\\((.*)\\)", "$1");
        assertEquals(Arrays.asList("Shop.UpdatedTransactions(TransactionPurchased)", "Shop.OnTransactionCommit(" + transactionId + ")"), UnityPlayer.messages);
        assertEquals("gem", manager.getProductId(transactionId));
        // The receipt is the purchase JSON: its orderId is the transaction ID, and its
        // developerPayload is the payload given to buy.
        JSONObject receipt = new JSONObject(manager.getReceipt(transactionId));
        assertEquals(transactionId, receipt.getString("orderId"));
        assertEquals("payload-1", receipt.getString("developerPayload"));
        assertFalse(manager.getSignature(transactionId).isEmpty());

        // Finishing consumes the purchase in the background, then sends FinishTransactionCommit
        // and removes it from the remaining count.
        manager.finishTransactionCommit(transactionId);
        waitForBilling();
        assertEquals("Shop.FinishTransactionCommit(" + transactionId + ")", UnityPlayer.messages.get(2));
        assertEquals(0, manager.getRemainingTransactionNum());
        // consumed, so it can be bought again
        buyAndPay("gem");
        assertEquals(1, manager.getRemainingTransactionNum());
    }

    @Test
    public void cancelledAndFailedPurchases() throws Exception
    {
        initializeWithStore();
        manager.buy("gem", "");
        // A cancelled result with no data sets -1005. Result OK with RESPONSE_CODE 1 is still
        // reported as cancelled but keeps code 1, while 6 is reported as failed.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(-1005, manager.getErrorCode());
        manager.buy("gem", "");
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(1, manager.getErrorCode());
        manager.buy("gem", "");
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals(6, manager.getErrorCode());
        // owned and not consumed: the store refuses to sell it again
        buyAndPay("gem");
        // The store refuses to sell an owned, unconsumed product again. buy still returns true,
        // but the answer sets code 7 and sends TransactionFailed.
        assertTrue(manager.buy("gem", ""));
        assertEquals(7, manager.getErrorCode());
        assertEquals(Arrays.asList("Shop.UpdatedTransactions(TransactionCancelled)", "Shop.UpdatedTransactions(TransactionCancelled)",
                "Shop.UpdatedTransactions(TransactionFailed)", "Shop.UpdatedTransactions(TransactionPurchased)",
                "Shop.UpdatedTransactions(TransactionFailed)"), UnityPlayer.messages);
    }
}
