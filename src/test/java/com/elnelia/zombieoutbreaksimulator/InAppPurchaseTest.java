/*
 * Tests in-app purchases against a StoreBillingService that the test fills with products and owned
 * items and binds in place of the store. Saved prices, owned flags and action counts are restored
 * at setup, a connection fetches prices and owned items, and purchase results are checked before
 * anything is saved. The game side is read through the shadowed bridge's price, purchase and
 * action arrays, indexed by product or action slot.
 */
package com.elnelia.zombieoutbreaksimulator;

import static com.elnelia.zombieoutbreaksimulator.Start.game;
import static com.elnelia.zombieoutbreaksimulator.Start.idle;
import static com.elnelia.zombieoutbreaksimulator.Start.launch;
import static com.elnelia.zombieoutbreaksimulator.Start.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * Well-formed purchase data for the settings product, reused with good and bad response codes
     * and signatures.
     */
    private static final String SETTINGS_PURCHASE = "{\"orderId\":\"o1\",\"productId\":\"settings\"}";

    /**
     * The manager's own preferences file; tests seed it before start and read it afterwards to see
     * what was saved.
     */
    private final SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("IAPManager", Context.MODE_PRIVATE);
    private final StoreBillingService store = new StoreBillingService(RuntimeEnvironment.getApplication());
    private AppActivity activity;
    private NativeBridge bridge;

    /**
     * The store must be registered for the billing bind intent before launch, because setup binds
     * to it right away.
     */
    private void startGame() {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", "InAppBillingService"), store);
        activity = launch();
        bridge = Start.bridge(activity);
        bridge.setupInAppPurchaseManagerOS();
    }

    /** Connects to the store and waits until the owned items fetched from it reach the game. */
    private void connect() throws InterruptedException {
        // The bridge puts a new purchases array in place when owned items arrive, so comparing
        // references, not contents, tells that the fetch has finished.
        boolean[] restored = game(activity).purchases;
        // Running the looper delivers the service connection; the fetch itself completes off it,
        // hence the real-time wait below.
        idle(0);
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (game(activity).purchases == restored && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(game(activity).purchases != restored);
    }

    private static Intent result(int responseCode, String purchaseData, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void setupRestoresSavedStateAndActionsAreSavedPerType() {
        // Prices and ownership are saved per product id and restored into fixed slots: settings is
        // index 5 and everything is index 11 in the arrays read below.
        saved.edit().putString("price.settings", "$1.00").putBoolean("purchased.everything", true).commit();
        startGame();

        ShadowNativeBridge game = game(activity);
        assertEquals("$1.00", game.prices[5]);
        assertTrue(game.purchases[11]);
        assertFalse(game.purchases[5]);
        // With nothing saved, each of the four action types starts with 10.
        assertArrayEquals(new int[] {10, 10, 10, 10}, game.numRemainingActions);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);

        bridge.saveNumRemainingActions(ActionType.Mk81Bomb, 3);
        bridge.saveNumRemainingActions(ActionType.Helicopter, 0);
        // None has no slot, so saving for it throws.
        assertThrows(RuntimeException.class, () -> bridge.saveNumRemainingActions(ActionType.None, 1));
        // A second start reads the counts back: Mk81Bomb is slot 1 and Helicopter is slot 3.
        startGame();
        assertArrayEquals(new int[] {10, 3, 10, 0}, game(activity).numRemainingActions);
    }

    @Test
    public void connectingFetchesPricesAndCountsOnlySignedPurchases() throws InterruptedException {
        store.addProduct("settings", "$1.99", 1990000, "USD");
        store.addProduct("everything.value", "$9.99", 9990000, "USD");
        store.addOwned("maps.player.all", "{\"productId\":\"maps.player.all\"}", "AAAA");
        startGame();
        connect();

        ShadowNativeBridge game = game(activity);
        assertEquals("$1.99", game.prices[5]);
        assertEquals("$9.99", game.prices[12]);
        // Products the store does not offer keep an empty price.
        assertEquals("", game.prices[0]);
        assertEquals("$1.99", saved.getString("price.settings", null));
        // The owned item's signature fails to verify, so it is logged and not counted as bought.
        assertFalse(game.purchases[4]);
        assertTrue(logged("IAP Manager", "- signature does not match"));
    }

    @Test
    public void purchaseStartsTheStoresBuyIntentOnceConnected() throws InterruptedException {
        store.addProduct("settings", "$1.99", 1990000, "USD");
        startGame();
        bridge.initiatePurchase("settings");
        // Before the connection completes, no buy intent can be made and the user is told.
        assertEquals("Unable to connect to the billing service.", ShadowToast.getTextOfLatestToast());

        connect();
        bridge.initiatePurchase("settings");
        idle(200);
        // 1002 is the request code the activity later receives in onActivityResult with the
        // store's answer.
        assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        bridge.initiatePurchase("unknown");
        idle(200);
        // An id the store does not know makes the buy intent fail.
        assertEquals("An error occurred while creating the buy intent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseResultIsCheckedBeforeAnythingIsSaved() throws InterruptedException {
        startGame();
        connect();
        boolean[] purchases = game(activity).purchases;

        // A cancelled purchase is ignored without a message.
        activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Checks stop at the first failure, in the order response code, parsing, signature,
        // product id; the last case has no signature yet gets past the signature step and fails on
        // its product id.
        activity.onActivityResult(1002, Activity.RESULT_OK, result(6, SETTINGS_PURCHASE, "AAAA"));
        assertEquals("Error in purchase response code.", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(1002, Activity.RESULT_OK, result(0, "not json", "AAAA"));
        assertEquals("An error occurred while processing the purchase response.", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(1002, Activity.RESULT_OK, result(0, SETTINGS_PURCHASE, "AAAA"));
        assertEquals("Invalid signature for settings", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(1002, Activity.RESULT_OK, result(0, "{\"productId\":\"android.test.purchased\"}", null));
        assertEquals("Unrecognised product android.test.purchased", ShadowToast.getTextOfLatestToast());

        // The same array and no saved flag mean that none of the failures reached the game or
        // storage.
        assertTrue(purchases == game(activity).purchases);
        assertFalse(saved.getBoolean("purchased.settings", false));
    }
}
