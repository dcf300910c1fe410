/*
 * Wraps Google Play Billing for one-time (INAPP) products and reports finished purchases. A caller
 * builds the helper with a GameActivity, calls init to connect, then calls Pay with a product id
 * and a game pay id. recharge then queries that product's details and launches the billing flow.
 * Results arrive in mPurchasesUpdatedListener, which consumes each purchased item and hands its
 * receipt to the activity, while consume invokes Callback once Play confirms the consumption. mSku
 * and mPayId hold the current request between these asynchronous steps, and GetName and GetPrice
 * turn a pay id into the name and USD price that SendEvent attaches to a tracker purchase event.
 */
package com.welsatec.util;

import android.app.Activity;

import androidx.test.espresso.core.internal.deps.guava.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welsatec.pool3.GameActivity;
import com.kochava.tracker.events.Event;
import com.kochava.tracker.events.EventType;

import java.lang.ref.WeakReference;
import java.util.List;

public class GooglePlayHelper {
    private static final String TAG = "GooglePlayHelper";
    private String goods_number;
    private String mOrderID;
    private String mUserID;
    private static final int GAME_ORDER_ID = 1;

    private GameActivity mActivity;
    private WeakReference<Activity> mActivityRef;
    /**
     * Product id from the latest Pay; recharge launches the flow only for the returned product
     * whose id equals this value.
     */
    private String mSku;
    /**
     * Read when asynchronous callbacks fire rather than when they were started, so a second Pay
     * before an earlier purchase finishes changes the id reported for that earlier purchase.
     */
    private int mPayId;
    /**
     * Set to "2" for a fresh purchase and to "1" on the already-owned recovery path.
     */
    private String mConsume = "0";
    private Callback callback;
    private BillingClient mBillingClient;
    /**
     * Changed only by init's connection callback; the reconnect inside consume leaves it as it
     * was.
     */
    private boolean binit = false;

    /**
     * Ids 1 to 21 map to product names, and any other id gives an empty string; for example, 3
     * gives "130 Cash".
     */
    public static String GetName(int pay) {
        switch (pay) {
            case 1:
                return "22 Cash";
            case 2:
                return "60 Cash";
            case 3:
                return "130 Cash";
            case 4:
                return "280 Cash";
            case 5:
                return "750 Cash";
            case 6:
                return "1600 Cash";
            case 7:
                return "66000 Coins";
            case 8:
                return "172500 Coins";
            case 9:
                return "360000 Coins";
            case 10:
                return "780000 Coins";
            case 11:
                return "2100000 Coins";
            case 12:
                return "4500000 Coins";
            case 13:
                return "Newcomer Pack";
            case 14:
                return "Advanced Pack";
            case 15:
                return "super value park";
            case 16:
                return "mystical pack";
            case 17:
                return "luxury pack";
            case 18:
                return "Ultimate Pack";
            case 19:
                return "RemoveAD";
            case 20:
                return "New Player Pack1";
            case 21:
                return "New Player Pack2";
            default:
                return "";
        }
    }

    public String GetSku() {
        return mSku;
    }

    /**
     * Price and name both come from the pay id, so pay id 3 sends "130 Cash" at 9.99 in usd,
     * together with the Play receipt JSON and its signature.
     */
    public void SendEvent(String data, String signature, int payId) {
        Event event = Event.buildWithEventType(EventType.PURCHASE).setPrice(GetPrice(payId)).setName(GetName(payId)).setCurrency("usd").setGooglePlayReceipt(data, signature);
        event.send();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isInit() {
        return binit;
    }

    /**
     * The sku and pay id are stored before recharge because its asynchronous product callback
     * reads them later. init must have run first, since mBillingClient is null until then.
     */
    public void Pay(String sku, int payId) {
        this.mSku = sku;
        mPayId = payId;
        recharge();
    }

    /**
     * The activity must be a GameActivity, or the cast throws ClassCastException. The weak
     * reference is used for billing calls and the strong one for SetGooglePayValue.
     */
    public GooglePlayHelper(Activity activity, int payId) {
        mActivityRef = new WeakReference<>(activity);
        mPayId = payId;
        mActivity = (GameActivity) activity;
    }

    public void init() {
        // Each call builds a new client with the purchase listener attached and pending purchases
        // enabled.
        mBillingClient = BillingClient.newBuilder(mActivityRef.get()).setListener(mPurchasesUpdatedListener).enablePendingPurchases().build();
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A null result leaves binit unchanged; any non-OK code sets it false.
                    if (billingResult != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            binit = true;
                        } else {
                            binit = false;
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Does nothing when the client is not ready, so Pay called before the connection completes
     * starts no purchase.
     */
    private void recharge() {
        if (mBillingClient.isReady()) {
            // Asks for exactly one product, the current mSku, typed as a one-time in-app item.
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(mSku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // A non-OK response or a null list ends the request silently without
                            // opening any purchase screen.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    String sku = productDetails.getProductId();
                                    // Compares against mSku as it is when the response arrives,
                                    // not when the query was sent.
                                    if (mSku.equals(sku)) {
                                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                                ImmutableList.of(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                .setProductDetails(productDetails)
                                                                .build()
                                                );
                                        // The account and profile ids given here are passed along
                                        // with the purchase.
                                        BillingFlowParams billingFlowParams =
                                                BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .setObfuscatedAccountId(mUserID)
                                                        .setObfuscatedProfileId(mOrderID)
                                                        .build();
                                        mBillingClient.launchBillingFlow(mActivityRef.get(), billingFlowParams);
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Prices are in USD; ids 20 and 21 share 2.99, and any unknown id falls to 200.0.
     */
    public static float GetPrice(int pay) {
        switch (pay) {
            case 1:
                return 1.99f;
            case 2:
                return 4.99f;
            case 3:
                return 9.99f;
            case 4:
                return 19.99f;
            case 5:
                return 49.99f;
            case 6:
                return 99.99f;
            case 7:
                return 1.99f;
            case 8:
                return 4.99f;
            case 9:
                return 9.99f;
            case 10:
                return 19.99f;
            case 11:
                return 49.99f;
            case 12:
                return 99.99f;
            case 13:
                return 4.99f;
            case 14:
                return 9.99f;
            case 15:
                return 19.99f;
            case 16:
                return 29.99f;
            case 17:
                return 49.99f;
            case 18:
                return 99.99f;
            case 19:
                return 14.99f;
            case 20:
            case 21:
                return 2.99f;
            default:
                return 200.0f;
        }
    }

    /**
     * Receives the outcome of every launchBillingFlow call made through this client.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A successful update carries a non-empty list; an empty or null list goes to the
            // already-owned check below.
            if (purchases != null && purchases.size() > 0) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // Pending and other non-purchased states are skipped, so they are neither
                        // consumed nor reported.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        mConsume = "2";
                        mOrderID = purchase.getOrderId();
                        String json = purchase.getOriginalJson();
                        String signature = purchase.getSignature();
                        // consume runs asynchronously, so the activity gets the receipt on the
                        // next line whether or not consumption later succeeds; only Callback waits
                        // for a successful consume.
                        consume(purchase.getPurchaseToken(), json, signature);
                        mActivity.SetGooglePayValue(purchase.getOriginalJson(), purchase.getSignature(), mPayId);
                        mOrderID = null;
                    }
                }
            } else {
                // Play reports that the item is already owned, so the helper looks up past
                // purchases to consume them and make the product buyable again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                ) {
                    mConsume = "1";
                    queryHistory();
                }
            }

        }
    };

    /**
     * Uses the client directly when it is ready, otherwise reconnects first. Either way a
     * successful consume calls Callback with "buy", index 0, the receipt JSON, the current mPayId
     * and the signature.
     */
    private void consume(String token, final String json, final String signature) {
        if (mBillingClient.isReady()) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (callback != null)
                            callback.onCall("buy", 0, json, mPayId, signature);
                    }
                }
            });
        } else {
            // If this reconnect fails, the consume is dropped without any callback.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult != null) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(token)
                                            .build();
                            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (callback != null)
                                            callback.onCall("buy", 0, json, mPayId, signature);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Lists every in-app purchase the account owns and consumes those that are purchased but
     * unacknowledged, each through consume and its Callback.
     */
    private void queryHistory() {

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // consume purchased items that were never acknowledged
                        for (Purchase purchase : purchases) {
                            // Pending purchases are left alone here, just as in the update
                            // listener.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged()) {
                                    consume(purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
                                }
                            }
                        }
                    }
                }
        );
    }


    /**
     * Called after a successful consume with the call name, an index, the receipt JSON, the pay id
     * and the signature.
     */
    public interface Callback {
        void onCall(String callname, int index, String json, int payID, String signature);
    }

}
