/*
 * Manages in-app purchases through the bound Play billing service and mirrors prices, ownership
 * flags and remaining action counts to the native game through NativeBridge. start must run first:
 * it restores cached prices, flags and counts from SharedPreferences, pushes them to the bridge,
 * and binds the billing service. Once the service connects and billing is supported, a worker
 * thread refreshes prices and owned products, verifying each purchase's signature with an RSA
 * public key before setting flags, then saves and pushes the state again. initiatePurchase
 * launches the store's buy flow, and the hosting activity must pass its result to
 * onActivityResult, which verifies, records and reports the purchase. shutdown unbinds the
 * service.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all billing state, and start sets every reference the other methods use, so
 * calling them earlier finds null fields.
 */
public class InAppPurchaseManagerAndroid {

    /**
     * Receives every price, ownership and remaining-action update; values are passed positionally,
     * so argument order in each bridge call is the contract with it.
     */
    private NativeBridge _nativeBridge;
    private AppEventsLogger _facebookEventsLogger;

    private Activity _activity;
    private Context _context;

    // The public key of the app which is used to verify signatures
    private PublicKey _publicKey;

    /**
     * Set only when isBillingSupported returns OK on connection and never reset, so it stays true
     * after a later disconnect; that is why initiatePurchase also checks the service reference.
     */
    private boolean _billingSupported = false;
    /**
     * Display prices as the store's formatted "price" strings; they stay empty until fetched or
     * restored from preferences, and the bridge then receives the empty string.
     */
    private String _priceOnlineOfflineMaps = "";
    private String _pricePlayerAmericasMaps = "";
    private String _pricePlayerEuropeAfricaMaps = "";
    private String _pricePlayerAsiaAusMaps = "";
    private String _pricePlayerAllMaps = "";
    private String _priceOutbreakSettings = "";
    private String _priceUnlimitedActionSoldiers = "";
    private String _priceUnlimitedActionMk81Bombs = "";
    private String _priceUnlimitedActionMk82Bombs = "";
    private String _priceUnlimitedActionHelicopters = "";
    private String _priceUnlimitedActionsAll = "";
    private String _priceEverything = "";
    /**
     * Price of the "everything.value" product; it is fetched, cached and pushed like the others,
     * but setPurchasedFlagForProductId does not recognize it, so it is never marked owned.
     */
    private String _priceTotalIndividual = "";
    /**
     * Numeric price in currency units per product id, derived from price_amount_micros; used only
     * for analytics and rebuilt on each successful price fetch, so it is empty until the first
     * one.
     */
    private Map<String, Double> _productPrices = new HashMap<String, Double>();
    /**
     * Currency code per product id, filled in the same loop as _productPrices.
     */
    private Map<String, String> _productPriceCurrencies = new HashMap<String, String>();

    /**
     * Billing response codes compared against the results of getResponseCodeFromBundle.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Kept so shutdown can unbind the same connection that start bound.
     */
    private ServiceConnection _serviceConnection;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; those callbacks set and
     * clear it on the main thread while fetches run on a worker thread, so every remote call
     * checks it first.
     */
    private IInAppBillingService _inAppBillingService;

    /**
     * Ownership flags, restored and saved under the matching purchased.* keys; within this class
     * they only change from false to true, through setPurchasedFlagForProductId.
     */
    boolean _purchasedOnlineOfflineMaps = false;
    boolean _purchasedPlayerAmericasMaps = false;
    boolean _purchasedPlayerEuropeAfricaMaps = false;
    boolean _purchasedPlayerAsiaAusMaps = false;
    boolean _purchasedPlayerAllMaps = false;
    boolean _purchasedOutbreakSettings = false;
    boolean _purchasedUnlimitedActionSoldiers = false;
    boolean _purchasedUnlimitedActionMk81Bombs = false;
    boolean _purchasedUnlimitedActionMk82Bombs = false;
    boolean _purchasedUnlimitedActionHelicopters = false;
    boolean _purchasedUnlimitedActionsAll = false;
    boolean _purchasedEverything = false;

    /**
     * Billing API version passed to every service call.
     */
    private static final int API_VERSION = 3;

    // Preferences keys
    private static final String _preferencesKeyPriceOnlineOfflineMaps = "price.maps.onlineoffline";
    private static final String _preferencesKeyPricePlayerAmericasMaps = "price.maps.player.americas";
    private static final String _preferencesKeyPricePlayerEuropeAfricaMaps = "price.maps.player.europeafrica";
    private static final String _preferencesKeyPricePlayerAsiaAusMaps = "price.maps.player.asiaaus";
    private static final String _preferencesKeyPricePlayerAllMaps = "price.maps.player.all";
    private static final String _preferencesKeyPriceOutbreakSettings = "price.settings";
    private static final String _preferencesKeyPriceUnlimitedActionSoldiers = "price.actions.soldiers";
    private static final String _preferencesKeyPriceUnlimitedActionMk81Bombs = "price.actions.mk81bombs";
    private static final String _preferencesKeyPriceUnlimitedActionMk82Bombs = "price.actions.mk82bombs";
    private static final String _preferencesKeyPriceUnlimitedActionHelicopters = "price.actions.helicopters";
    private static final String _preferencesKeyPriceUnlimitedActionsAll = "price.actions.all";
    private static final String _preferencesKeyPriceEverything = "price.everything";
    /**
     * Key for the "everything.value" price; keys must stay as they are for previously saved values
     * to be read back.
     */
    private static final String _preferencesKeyPriceTotalIndividual = "price.everything.value";
    private static final String _preferencesKeyPurchasedOnlineOfflineMaps = "purchased.maps.onlineoffline";
    private static final String _preferencesKeyPurchasedPlayerAmericasMaps = "purchased.maps.player.americas";
    private static final String _preferencesKeyPurchasedPlayerEuropeAfricaMaps = "purchased.maps.player.europeafrica";
    private static final String _preferencesKeyPurchasedPlayerAsiaAusMaps = "purchased.maps.player.asiaaus";
    private static final String _preferencesKeyPurchasedPlayerAllMaps = "purchased.maps.player.all";
    private static final String _preferencesKeyPurchasedOutbreakSettings = "purchased.settings";
    private static final String _preferencesKeyPurchasedUnlimitedActionSoldiers = "purchased.actions.soldiers";
    private static final String _preferencesKeyPurchasedUnlimitedActionMk81Bombs = "purchased.actions.mk81bombs";
    private static final String _preferencesKeyPurchasedUnlimitedActionMk82Bombs = "purchased.actions.mk82bombs";
    private static final String _preferencesKeyPurchasedUnlimitedActionHelicopters = "purchased.actions.helicopters";
    private static final String _preferencesKeyPurchasedUnlimitedActionsAll = "purchased.actions.all";
    private static final String _preferencesKeyPurchasedEverything = "purchased.everything";
    /**
     * Remaining use counts per action type; only saveNumRemainingActions writes them and only
     * start reads them, falling back to the _numInitial* values when nothing has been saved.
     */
    private static final String _preferencesKeyNumRemainingActionSoldiers = "numremaining.actions.soldiers";
    private static final String _preferencesKeyNumRemainingActionMk81Bombs = "numremaining.actions.mk81bombs";
    private static final String _preferencesKeyNumRemainingActionMk82Bombs = "numremaining.actions.mk82bombs";
    private static final String _preferencesKeyNumRemainingActionHelicopters = "numremaining.actions.helicopters";
    /**
     * Default count for each action, handed to the bridge on a launch where no count has been
     * saved yet.
     */
    private static final int _numInitialActionSoldiers = 10;
    private static final int _numInitialActionMk81Bombs = 10;
    private static final int _numInitialActionMk82Bombs = 10;
    private static final int _numInitialActionHelicopters = 10;

    /**
     * Private preferences file "IAPManager" used by every load and save step; renaming it or any
     * key loses saved prices, purchases and counts.
     */
    private SharedPreferences _sharedPreferences;

    /**
     * Restores cached state and pushes it to the bridge synchronously, so the game has last-known
     * prices and ownership even with no connection, then binds the billing service; live prices
     * and purchases arrive later, through onServiceConnected.
     */
    public void start(Activity activity, Context context, NativeBridge nativeBridge) {

        this._activity = activity;
        this._context = context;
        this._nativeBridge = nativeBridge;

        // Created once here and reused by logFacebookPurchaseEvent for every purchase.
        _facebookEventsLogger = AppEventsLogger.newLogger(context, Common.getFacebookAppId());

        _sharedPreferences = _context.getSharedPreferences("IAPManager", Context.MODE_PRIVATE);

        // Restore state
        _priceOnlineOfflineMaps = _sharedPreferences.getString(_preferencesKeyPriceOnlineOfflineMaps, "");
        _pricePlayerAmericasMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerAmericasMaps, "");
        _pricePlayerEuropeAfricaMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerEuropeAfricaMaps, "");
        _pricePlayerAsiaAusMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerAsiaAusMaps, "");
        _pricePlayerAllMaps = _sharedPreferences.getString(_preferencesKeyPricePlayerAllMaps, "");
        _priceOutbreakSettings = _sharedPreferences.getString(_preferencesKeyPriceOutbreakSettings, "");
        _priceUnlimitedActionSoldiers = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionSoldiers, "");
        _priceUnlimitedActionMk81Bombs = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionMk81Bombs, "");
        _priceUnlimitedActionMk82Bombs = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionMk82Bombs, "");
        _priceUnlimitedActionHelicopters = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionHelicopters, "");
        _priceUnlimitedActionsAll = _sharedPreferences.getString(_preferencesKeyPriceUnlimitedActionsAll, "");
        _priceEverything = _sharedPreferences.getString(_preferencesKeyPriceEverything, "");
        _priceTotalIndividual = _sharedPreferences.getString(_preferencesKeyPriceTotalIndividual, "");
        // Pushes the cached prices first; on a first run every value is the empty-string default.
        updateNativeIAPPrices();

        _purchasedOnlineOfflineMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedOnlineOfflineMaps, false);
        _purchasedPlayerAmericasMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerAmericasMaps, false);
        _purchasedPlayerEuropeAfricaMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerEuropeAfricaMaps, false);
        _purchasedPlayerAsiaAusMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerAsiaAusMaps, false);
        _purchasedPlayerAllMaps = _sharedPreferences.getBoolean(_preferencesKeyPurchasedPlayerAllMaps, false);
        _purchasedOutbreakSettings = _sharedPreferences.getBoolean(_preferencesKeyPurchasedOutbreakSettings, false);
        _purchasedUnlimitedActionSoldiers = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionSoldiers, false);
        _purchasedUnlimitedActionMk81Bombs = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionMk81Bombs, false);
        _purchasedUnlimitedActionMk82Bombs = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionMk82Bombs, false);
        _purchasedUnlimitedActionHelicopters = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionHelicopters, false);
        _purchasedUnlimitedActionsAll = _sharedPreferences.getBoolean(_preferencesKeyPurchasedUnlimitedActionsAll, false);
        _purchasedEverything = _sharedPreferences.getBoolean(_preferencesKeyPurchasedEverything, false);
        // Pushes restored ownership before the store is queried, so items recorded as bought stay
        // unlocked when the store cannot be reached.
        updateNativeIAPPurchases();

        // With nothing saved, each count starts at 10, so a first launch sends (10, 10, 10, 10) to
        // the bridge.
        int numRemainingActionSoldiers = _sharedPreferences.getInt(_preferencesKeyNumRemainingActionSoldiers, _numInitialActionSoldiers);
        int numRemainingActionMk81Bombs = _sharedPreferences.getInt(_preferencesKeyNumRemainingActionMk81Bombs, _numInitialActionMk81Bombs);
        int numRemainingActionMk82Bombs = _sharedPreferences.getInt(_preferencesKeyNumRemainingActionMk82Bombs, _numInitialActionMk82Bombs);
        int numRemainingActionHelicopters = _sharedPreferences.getInt(_preferencesKeyNumRemainingActionHelicopters, _numInitialActionHelicopters);

        _nativeBridge.setNumRemainingActions(numRemainingActionSoldiers, numRemainingActionMk81Bombs, numRemainingActionMk82Bombs, numRemainingActionHelicopters);

        // Binding callbacks arrive on the main thread; the connected callback starts the refresh,
        // while the disconnected one only drops the reference.
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing this sends the fetches, initiatePurchase and shutdown down their
                // no-service branches.
                _inAppBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder as the billing interface used by all later calls.
                _inAppBillingService = IInAppBillingService.Stub.asInterface(service);

                // Make a billing request
                try {
                    // Checks support for the "inapp" type; any code other than 0 leaves
                    // _billingSupported false and skips fetching, so initiatePurchase then refuses
                    // with the not-supported message.
                    int response = _inAppBillingService.isBillingSupported(API_VERSION, _context.getPackageName(), "inapp");
                    switch (response) {
                        case BILLING_RESPONSE_RESULT_OK:
                            _billingSupported = true;
                            // Fetching starts only here, so prices and purchases are refreshed
                            // once per successful connection.
                            fetchPricesAndPurchases();
                            break;

                        default:
                            // Not supported
                            break;
                    }
                } catch (RemoteException e) {
                    Log.e("IAP Manager", "Exception checking if billing is supported: " + e.getMessage());
                }
            }
        };

        // Setting the package restricts the bind intent to the Play Store app, and newer Android
        // versions accept only explicit intents in bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later in
        // _serviceConnection, not as a result of this call.
        _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends all thirteen display prices positionally; called after restoring and after every
     * successful fetch.
     */
    private void updateNativeIAPPrices() {
        _nativeBridge.updateIAPPrices(_priceOnlineOfflineMaps, _pricePlayerAmericasMaps, _pricePlayerEuropeAfricaMaps, _pricePlayerAsiaAusMaps, _pricePlayerAllMaps, _priceOutbreakSettings, _priceUnlimitedActionSoldiers, _priceUnlimitedActionMk81Bombs, _priceUnlimitedActionMk82Bombs, _priceUnlimitedActionHelicopters, _priceUnlimitedActionsAll, _priceEverything, _priceTotalIndividual);
    }

    /**
     * Unbinds only while a service reference exists; once onServiceDisconnected has cleared it,
     * nothing is unbound.
     */
    public void shutdown() {
        if (_inAppBillingService != null) {
            _context.unbindService(_serviceConnection);
        }
    }

    /**
     * Runs the blocking billing calls off the main thread; the key is built first because
     * fetchPurchases verifies signatures with it, then prices and purchases are fetched one after
     * the other on the same thread.
     */
    private void fetchPricesAndPurchases() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Rebuilt from the embedded Base64 string each time this runs; an invalid string
                // makes generatePublicKey throw IllegalArgumentException, which ends this thread
                // before either fetch.
                _publicKey = generatePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsZdVg9u3F9UwPlxasH4edGsZPCH4l0KpzQ4Q69Bjws/A8E30b9ELmdQHoW9aFB2/AcBd9SPR8398thobAIX11v+fMxR1psk8woG+WG3J3R9D0uCLXOE6kalgLHnxG1pnubL+4EMhyJXqSEjHhMTyFvlrgyys5xhHzjKruaBM+jNU3TP9/VHft6Fff9kf369pb8ePK/xcIOpgSzBcJjBAqFzWwB8nZpiwBMQC7GFWQyzuQITBQHAnrAux7u/5WoNLLBJfmycYugNODrmzQTTjNAmeoaXzRCbQ0Yk8Z/ajyOm+EtDQ/2olhO7tBExwsUTnsq9qTsmXLYQzW8XK1+/cFQIDAQAB");
                fetchPrices();
                fetchPurchases();
            }
        });
        thread.start();
    }

    /**
     * Queries all thirteen product ids in one call, assigns each returned price to its field,
     * records the numeric price and currency for analytics, then pushes and saves the prices.
     * Products missing from the response keep their previous string. A RemoteException or
     * malformed item JSON is logged and stops the rest, leaving prices already assigned in memory
     * but neither pushed nor saved.
     */
    private void fetchPrices() {
        try {
            if (_inAppBillingService == null) {
                Log.e("IAP Manager", "Unable to fetch prices as in-app billing service has disconnected");
            } else {
                // Retrieve prices
                ArrayList<String> productIdList = new ArrayList<String>();
                // These ids must match the store's product ids and the strings compared below and
                // in setPurchasedFlagForProductId.
                productIdList.add("maps.onlineoffline");
                productIdList.add("maps.player.americas");
                productIdList.add("maps.player.europeafrica");
                productIdList.add("maps.player.asiaaus");
                productIdList.add("maps.player.all");
                productIdList.add("settings");
                productIdList.add("actions.soldiers");
                productIdList.add("actions.mk81bombs");
                productIdList.add("actions.mk82bombs");
                productIdList.add("actions.helicopters");
                productIdList.add("actions.all");
                productIdList.add("everything");
                productIdList.add("everything.value");
                Bundle queryBundle = new Bundle();
                // The service reads the requested ids from the "ITEM_ID_LIST" key.
                queryBundle.putStringArrayList("ITEM_ID_LIST", productIdList);

                Bundle responseBundle = _inAppBillingService.getSkuDetails(API_VERSION, _context.getPackageName(), "inapp", queryBundle);
                int responseCode = getResponseCodeFromBundle(responseBundle);
                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    // One JSON string per product the store knows; an id unknown to the store is
                    // absent from this list rather than reported as an error.
                    ArrayList<String> responseDetailsList = responseBundle.getStringArrayList("DETAILS_LIST");

                    // Cleared only after an OK response, so a failed fetch keeps the previous
                    // analytics prices.
                    _productPrices.clear();
                    _productPriceCurrencies.clear();

                    for (String responseItemJSON : responseDetailsList) {
                        JSONObject responseItem = new JSONObject(responseItemJSON);
                        // optString returns an empty string for a missing field, so an item
                        // without productId matches no branch, and one without price sets its
                        // field to empty.
                        String productId = responseItem.optString("productId");
                        String price = responseItem.optString("price");

                        if (productId.equals("maps.onlineoffline")) {
                            _priceOnlineOfflineMaps = price;
                        } else if (productId.equals("maps.player.americas")) {
                            _pricePlayerAmericasMaps = price;
                        } else if (productId.equals("maps.player.europeafrica")) {
                            _pricePlayerEuropeAfricaMaps = price;
                        } else if (productId.equals("maps.player.asiaaus")) {
                            _pricePlayerAsiaAusMaps = price;
                        } else if (productId.equals("maps.player.all")) {
                            _pricePlayerAllMaps = price;
                        } else if (productId.equals("settings")) {
                            _priceOutbreakSettings = price;
                        } else if (productId.equals("actions.soldiers")) {
                            _priceUnlimitedActionSoldiers = price;
                        } else if (productId.equals("actions.mk81bombs")) {
                            _priceUnlimitedActionMk81Bombs = price;
                        } else if (productId.equals("actions.mk82bombs")) {
                            _priceUnlimitedActionMk82Bombs = price;
                        } else if (productId.equals("actions.helicopters")) {
                            _priceUnlimitedActionHelicopters = price;
                        } else if (productId.equals("actions.all")) {
                            _priceUnlimitedActionsAll = price;
                        } else if (productId.equals("everything")) {
                            _priceEverything = price;
                        } else if (productId.equals("everything.value")) {
                            _priceTotalIndividual = price;
                        }

                        // Get price for analytics
                        long priceMicros = responseItem.optLong("price_amount_micros");
                        // optLong gives 0 for a missing field, which stores 0.0; for example,
                        // 1990000 micros divided by 1000000.0 stores 1.99.
                        _productPrices.put(productId, priceMicros / 1000000.0);
                        String priceCurrency = responseItem.optString("price_currency_code");
                        _productPriceCurrencies.put(productId, priceCurrency);
                    }

                    // Pushes to the bridge from this worker thread.
                    updateNativeIAPPrices();

                    // Writes every price, including ones absent from this response, which are
                    // saved again with their current values.
                    SharedPreferences.Editor preferencesEditor = _sharedPreferences.edit();
                    preferencesEditor.putString(_preferencesKeyPriceOnlineOfflineMaps, _priceOnlineOfflineMaps);
                    preferencesEditor.putString(_preferencesKeyPricePlayerAmericasMaps, _pricePlayerAmericasMaps);
                    preferencesEditor.putString(_preferencesKeyPricePlayerEuropeAfricaMaps, _pricePlayerEuropeAfricaMaps);
                    preferencesEditor.putString(_preferencesKeyPricePlayerAsiaAusMaps, _pricePlayerAsiaAusMaps);
                    preferencesEditor.putString(_preferencesKeyPricePlayerAllMaps, _pricePlayerAllMaps);
                    preferencesEditor.putString(_preferencesKeyPriceOutbreakSettings, _priceOutbreakSettings);
                    preferencesEditor.putString(_preferencesKeyPriceUnlimitedActionSoldiers, _priceUnlimitedActionSoldiers);
                    preferencesEditor.putString(_preferencesKeyPriceUnlimitedActionMk81Bombs, _priceUnlimitedActionMk81Bombs);
                    preferencesEditor.putString(_preferencesKeyPriceUnlimitedActionMk82Bombs, _priceUnlimitedActionMk82Bombs);
                    preferencesEditor.putString(_preferencesKeyPriceUnlimitedActionHelicopters, _priceUnlimitedActionHelicopters);
                    preferencesEditor.putString(_preferencesKeyPriceUnlimitedActionsAll, _priceUnlimitedActionsAll);
                    preferencesEditor.putString(_preferencesKeyPriceEverything, _priceEverything);
                    preferencesEditor.putString(_preferencesKeyPriceTotalIndividual, _priceTotalIndividual);
                    // apply writes in the background; the in-memory fields already hold the new
                    // values.
                    preferencesEditor.apply();
                }
            }
        } catch (RemoteException e) {
            Log.e("IAP Manager", "Exception retrieving prices: " + e.getMessage());
        } catch (JSONException e) {
            Log.e("IAP Manager", "Exception retrieving prices: " + e.getMessage());
        }
    }

    /**
     * Reads owned products from the store and sets the flag of each one whose purchase data
     * verifies against _publicKey, then pushes and saves all flags. Flags are only set, never
     * cleared, so an item saved as owned stays owned even if the store no longer lists it. An
     * error response or any missing list is logged and leaves the flags untouched.
     */
    private void fetchPurchases() {
        try {
            if (_inAppBillingService == null) {
                Log.e("IAP Manager", "Unable to fetch purchases as in-app billing service has disconnected");
            } else {
                // Retrieve purchases
                Bundle ownedItems = this._inAppBillingService.getPurchases(API_VERSION, _context.getPackageName(), "inapp", null);

                int response = getResponseCodeFromBundle(ownedItems);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    Log.i("IAP Manager", "Error fetching purchases: " + response);
                } else {
                    // Ids of owned products; a null list is logged and no flag changes.
                    ArrayList<String> ownedProductIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (ownedProductIds == null) {
                        Log.i("IAP Manager", "getPurchases() returned null owned products");
                    } else {
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (purchaseDataList == null) {
                            Log.i("IAP Manager", "getPurchases() returned null purchases data");
                        } else {
                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            if (signatureList == null) {
                                Log.i("IAP Manager", "getPurchases() returned null data signatures");
                            } else {
                                // The three lists are parallel, with index i in each referring to
                                // the same purchase; iteration follows the size of the data list.
                                for (int i = 0; i < purchaseDataList.size(); ++i) {
                                    String ownedProductId = ownedProductIds.get(i);
                                    String purchaseData = purchaseDataList.get(i);
                                    String signature = signatureList.get(i);

                                    Log.i("IAP Manager", "Own " + ownedProductId);

                                    // The test item "android.test.purchased" does not have a valid signature
                                    if (!"android.test.purchased".equals(ownedProductId)) {
                                        // Verifies the raw purchase JSON exactly as received,
                                        // since the signature covers that exact string.
                                        boolean signatureValid = verifySignature(_publicKey, purchaseData, signature);
                                        if (!signatureValid) {
                                            Log.i("IAP Manager", "- signature does not match");
                                        } else {
                                            // A verified but unknown id, such as
                                            // "everything.value", is logged and changes no flag.
                                            if (!setPurchasedFlagForProductId(ownedProductId)) {
                                                Log.i("IAP Manager", "- unrecognized product");
                                            }
                                        }
                                    }
                                }

                                // Runs even when nothing changed, so the bridge and preferences
                                // always end up matching the in-memory flags.
                                updateNativeIAPPurchases();
                                savePurchasedState();
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("IAP Manager", "Exception retrieving purchases: " + e.getMessage());
        }
    }

    /**
     * Checks the connection and the support flag on the calling thread and shows a Toast when
     * either fails; otherwise the buy flow starts on the UI thread 200 ms later.
     */
    public void initiatePurchase(final String productId) {
        Log.i("IAP Manager", "Initiating purchase of " + productId);
        if (this._inAppBillingService == null) {
            displayErrorMessage("Unable to connect to the billing service.");
        } else if (!_billingSupported) {
            displayErrorMessage("Billing is not supported on this device.");
        } else {
            // Start the purchase process on the UI thread after a short delay
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created on the UI thread, so the delayed task also runs on the main looper.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The service may disconnect during the delay, which
                            // initiatePurchaseProcess checks again.
                            initiatePurchaseProcess(productId);
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Requests a buy intent for the product and launches it; the outcome reaches the hosting
     * activity's result callback with request code 1002. Error codes and thrown exceptions become
     * a Toast and a log line, and code 7 gets the already-owned message.
     */
    private void initiatePurchaseProcess(String productId) {
        try {
            if (this._inAppBillingService == null) {
                displayErrorMessage("Unable to connect to the billing service. Try restarting the app.");
                Log.e("IAP Manager", "The _inAppBillingService is null in initiatePurchaseProcess()");
            } else {
                // Sends an empty developer payload, so no extra value comes back with the purchase
                // data.
                Bundle buyIntentBundle = this._inAppBillingService.getBuyIntent(API_VERSION, _context.getPackageName(), productId, "inapp", "");

                // A Long code or a missing key is normalized by getResponseCodeFromBundle; for
                // example, 7 selects the already-owned message below.
                int responseCode = getResponseCodeFromBundle(buyIntentBundle);
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        displayErrorMessage("You already own this item!\nTry restarting the app.");
                    } else {
                        displayErrorMessage("An error occurred while creating the buy intent.");
                    }
                    Log.i("IAP Manager", "getBuyIntent response code: " + responseCode);
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // 1002 must equal the request code checked in onActivityResult; the three
                    // zeros set no fill-in intent flags.
                    _activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), 0, 0, 0);
                }
            }
        } catch (RemoteException e) {
            displayErrorMessage("An error occurred while making the purchase.");
            Log.e("IAP Manager", "Exception while making the purchase: " + e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            displayErrorMessage("An error occurred while making the purchase.");
            Log.e("IAP Manager", "Exception while making the purchase: " + e.getMessage());
        }
    }

    /**
     * Persists the remaining count for one action type, keyed by the ActionType constants. An
     * unknown type throws before apply, so nothing is written; a valid call overwrites the
     * previous count, which the next start hands to the bridge.
     */
    public void saveNumRemainingActions(int actionType, int numRemainingActions) {
        SharedPreferences.Editor preferencesEditor = _sharedPreferences.edit();

        switch (actionType) {
            case ActionType.Soldier:
                preferencesEditor.putInt(_preferencesKeyNumRemainingActionSoldiers, numRemainingActions);
                break;

            case ActionType.Mk81Bomb:
                preferencesEditor.putInt(_preferencesKeyNumRemainingActionMk81Bombs, numRemainingActions);
                break;

            case ActionType.Mk82Bomb:
                preferencesEditor.putInt(_preferencesKeyNumRemainingActionMk82Bombs, numRemainingActions);
                break;

            case ActionType.Helicopter:
                preferencesEditor.putInt(_preferencesKeyNumRemainingActionHelicopters, numRemainingActions);
                break;

            default:
                throw new RuntimeException("Invalid action type " + actionType);
        }

        // Saves in the background; the next start reads the new count.
        preferencesEditor.apply();
    }

    /**
     * The hosting activity must call this with its result; any request code other than 1002 is
     * ignored. On success it parses the purchase JSON, verifies it against _publicKey, sets and
     * saves the matching flag, and reports the sale to three analytics paths. Each failure stops
     * with a Toast and changes no state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002) {  // RC_REQUEST
            if (resultCode != Activity.RESULT_OK) {
                Log.i("IAP Manager", "Activity result not OK: " + resultCode);
            } else {
                // The code comes from the result intent's extras, under the same rule that a
                // missing code counts as OK.
                int responseCode = getResponseCodeFromBundle(data.getExtras());
                if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                    displayErrorMessage("Error in purchase response code.");
                } else {
                    String purchaseDataJson = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if (purchaseDataJson == null) {
                        displayErrorMessage("Error in null purchase response data.");
                    } else {
                        final String orderId;
                        final String productId;

                        try {
                            JSONObject purchaseData = new JSONObject(purchaseDataJson);

                            // optString yields empty strings for absent fields; an empty productId
                            // is not the test id, so it goes through verification and, if that
                            // passes, is reported as unrecognised.
                            orderId = purchaseData.optString("orderId");
                            productId = purchaseData.optString("productId");
                        } catch (JSONException e) {
                            displayErrorMessage("An error occurred while processing the purchase response.");
                            Log.e("IAP Manager", "Exception while parsing JSON response: " + e.getMessage());
                            // orderId and productId are final and unassigned on this path, so the
                            // method has to return here.
                            return;  // Fail
                        }

                        Log.i("IAP Manager", "Checking signature for " + productId);

                        // The signature is checked against purchaseDataJson as received, not
                        // against the parsed object.
                        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                        // If testing, then the item type will be android.test.purchased, which is not a valid product.
                        if (!productId.equals("android.test.purchased") && !verifySignature(_publicKey, purchaseDataJson, dataSignature)) {
                            displayErrorMessage("Invalid signature for " + productId);
                        } else {
                            Log.i("IAP Manager", "Successfully purchased " + productId);

                            // For the test product the signature step is skipped, but it is not a
                            // known id, so this branch shows "Unrecognised product" and nothing is
                            // saved.
                            if (!setPurchasedFlagForProductId(productId)) {
                                displayErrorMessage("Unrecognised product " + productId);
                            } else {
                                // Push and save run before the analytics calls, so the unlock is
                                // already recorded when reporting happens.
                                updateNativeIAPPurchases();
                                savePurchasedState();

                                logFacebookPurchaseEvent(productId);
                                logGooglePurchaseEvent(orderId, productId);
                                AppActivity.logAnalyticsEvent("iap", productId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the purchase to the Facebook app events logger with the price and currency from the
     * last price fetch; if no fetch has completed in this run, it reports 0.0 and an empty
     * currency.
     */
    private void logFacebookPurchaseEvent(String productId) {

        double price = getProductPrice(productId);
        String currency = getProductPriceCurrency(productId);

        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency);
        parameters.putString("fb_content_type", "iap");
        parameters.putString("fb_content_id", productId);

        // The price is passed as the event's value to sum, next to the parameter bundle.
        _facebookEventsLogger.logEvent("fb_mobile_purchase", price, parameters);
    }

    /**
     * Sends an enhanced-ecommerce purchase hit to Google Analytics, using the order id as the
     * transaction id and the fetched price as both product price and revenue; like the Facebook
     * event, it falls back to 0.0 and an empty currency.
     */
    private void logGooglePurchaseEvent(String transactionId, String productId) {

        double price = getProductPrice(productId);
        String currency = getProductPriceCurrency(productId);

        // The name repeats the id because no separate display name is kept.
        Product product = new Product()
                .setId(productId)
                .setName(productId)
                .setCategory("iap")
                .setPrice(price)
                .setQuantity(1);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionAffiliation("Google Play")
                .setTransactionRevenue(price);

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setProductAction(productAction)
                .addProduct(product)
                .setCategory("transaction")
                .setAction("purchase");

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(_context);
        // A new tracker is created for every purchase, from the property id supplied by Common.
        Tracker defaultTracker = googleAnalytics.newTracker(Common.getGoogleAnalyticsPropertyId());
        // "&cu" is the Measurement Protocol currency parameter, applied to the hit sent next.
        defaultTracker.set("&cu", currency);
        defaultTracker.send(eventBuilder.build());
    }

    /**
     * A product absent from the last fetch yields 0.0.
     */
    private double getProductPrice(String productId) {
        Double priceObj = _productPrices.get(productId);
        double price = priceObj != null ? priceObj : 0;
        return price;
    }

    /**
     * Same lookup for the currency code, with an empty string for a missing product.
     */
    private String getProductPriceCurrency(String productId) {
        String priceCurrency = _productPriceCurrencies.get(productId);
        if (priceCurrency == null) {
            priceCurrency = "";
        }
        return priceCurrency;
    }

    /**
     * Sends all twelve flags positionally, in the order the fields are declared.
     */
    private void updateNativeIAPPurchases() {
        _nativeBridge.updateIAPPurchases(
                _purchasedOnlineOfflineMaps,
                _purchasedPlayerAmericasMaps,
                _purchasedPlayerEuropeAfricaMaps,
                _purchasedPlayerAsiaAusMaps,
                _purchasedPlayerAllMaps,
                _purchasedOutbreakSettings,
                _purchasedUnlimitedActionSoldiers,
                _purchasedUnlimitedActionMk81Bombs,
                _purchasedUnlimitedActionMk82Bombs,
                _purchasedUnlimitedActionHelicopters,
                _purchasedUnlimitedActionsAll,
                _purchasedEverything);
    }

    /**
     * Maps a store product id to its ownership flag and returns whether it knew the id. Twelve ids
     * are recognized; "everything.value", the test product and any other id return false and
     * change nothing. A flag that is already true stays true, so a duplicate id has no further
     * effect.
     */
    private boolean setPurchasedFlagForProductId(String productId) {

        boolean recognized = true;

        if (productId.equals("maps.onlineoffline")) {
            _purchasedOnlineOfflineMaps = true;
        } else if (productId.equals("maps.player.americas")) {
            _purchasedPlayerAmericasMaps = true;
        } else if (productId.equals("maps.player.europeafrica")) {
            _purchasedPlayerEuropeAfricaMaps = true;
        } else if (productId.equals("maps.player.asiaaus")) {
            _purchasedPlayerAsiaAusMaps = true;
        } else if (productId.equals("maps.player.all")) {
            _purchasedPlayerAllMaps = true;
        } else if (productId.equals("settings")) {
            _purchasedOutbreakSettings = true;
        } else if (productId.equals("actions.soldiers")) {
            _purchasedUnlimitedActionSoldiers = true;
        } else if (productId.equals("actions.mk81bombs")) {
            _purchasedUnlimitedActionMk81Bombs = true;
        } else if (productId.equals("actions.mk82bombs")) {
            _purchasedUnlimitedActionMk82Bombs = true;
        } else if (productId.equals("actions.helicopters")) {
            _purchasedUnlimitedActionHelicopters = true;
        } else if (productId.equals("actions.all")) {
            _purchasedUnlimitedActionsAll = true;
        } else if (productId.equals("everything")) {
            _purchasedEverything = true;
        } else {
            recognized = false;
        }

        return recognized;
    }

    /**
     * Writes all twelve flags under their purchased.* keys, not only the ones that changed.
     */
    private void savePurchasedState() {

        SharedPreferences.Editor preferencesEditor = _sharedPreferences.edit();
        preferencesEditor.putBoolean(_preferencesKeyPurchasedOnlineOfflineMaps, _purchasedOnlineOfflineMaps);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedPlayerAmericasMaps, _purchasedPlayerAmericasMaps);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedPlayerEuropeAfricaMaps, _purchasedPlayerEuropeAfricaMaps);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedPlayerAsiaAusMaps, _purchasedPlayerAsiaAusMaps);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedPlayerAllMaps, _purchasedPlayerAllMaps);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedOutbreakSettings, _purchasedOutbreakSettings);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedUnlimitedActionSoldiers, _purchasedUnlimitedActionSoldiers);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedUnlimitedActionMk81Bombs, _purchasedUnlimitedActionMk81Bombs);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedUnlimitedActionMk82Bombs, _purchasedUnlimitedActionMk82Bombs);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedUnlimitedActionHelicopters, _purchasedUnlimitedActionHelicopters);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedUnlimitedActionsAll, _purchasedUnlimitedActionsAll);
        preferencesEditor.putBoolean(_preferencesKeyPurchasedEverything, _purchasedEverything);
        preferencesEditor.apply();
    }

    /**
     * Shows a long Toast on the UI thread, so it can be called from the worker thread and from
     * billing callbacks alike.
     */
    private void displayErrorMessage(final String message) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(_context, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Normalizes the "RESPONSE_CODE" extra, which may be stored as Integer or Long. For example,
     * Integer 7 returns 7, Long 0L returns 0, and a String value returns 6.
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        final int RESULT_OK = 0;
        final int RESULT_ERROR = 6;

        Object responseCodeObj = bundle.get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            // A bundle without a response code is treated as OK.
            Log.i("IAP Manager", "Bundle with null response code, assuming OK (known issue)");
            return RESULT_OK;
        } else if (responseCodeObj instanceof Integer) {
            // Unboxing cast from Integer.
            return (int) responseCodeObj;
        } else if (responseCodeObj instanceof Long) {
            // Narrowing from long keeps the low 32 bits, so small response codes pass through
            // unchanged.
            return (int) ((Long) responseCodeObj).longValue();
        } else {
            Log.i("IAP Manager", "Unexpected type for bundle response code: " + responseCodeObj.getClass().getName());
            return RESULT_ERROR;
        }
    }

    /**
     * Decodes a Base64 X.509 SubjectPublicKeyInfo string into an RSA PublicKey. A malformed key is
     * logged and rethrown as IllegalArgumentException, which ends the worker thread that calls
     * this.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("IAP Manager", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks a Base64-encoded SHA1withRSA signature over the bytes of signedData. Returns true
     * only when verification succeeds; a mismatch or any of the caught security exceptions is
     * logged and yields false.
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        boolean result = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so these bytes must match the bytes the
            // signature was computed over.
            sig.update(signedData.getBytes());

            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e("IAP Manager", "Signature verification failed.");
            } else {
                result = true;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("IAP Manager", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("IAP Manager", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IAP Manager", "Signature exception.");
        }
        return result;
    }
}
