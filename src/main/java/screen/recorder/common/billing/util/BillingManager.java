/*
 * Wraps one BillingClient per screen, with the manager itself registered as the purchase listener.
 * The constructor connects at once, and on success signals onBillingReady and then reports the
 * owned purchases. Purchase flows run straight away when the client is ready, and otherwise
 * reconnect first. Results reach the caller only through BillingCallback. destroy ends the
 * connection, and purchase requests made after it are dropped without any callback.
 */
package screen.recorder.common.billing.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Billing connection of a screen: connects, queries what is owned (in-app and
 * subscriptions) and hands it to the callback, launches purchase flows, and reports any result
 * other than OK through onBillingFinished.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingCallback {
        void onBillingReady();

        void onBillingFinished(int resultCode);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingCallback callback;
    private BillingClient billingClient;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // The callback field is assigned before the connection starts, so it is set by the
                // time setup finishes.
                BillingManager.this.callback.onBillingReady();
                queryPurchases();
            }
        });
    }

    private void startServiceConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingResponse.OK) {
                    // The pending task runs only after a successful setup; a failed setup drops
                    // the task and reports the code instead.
                    onConnected.run();
                } else {
                    callback.onBillingFinished(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void executeWhenConnected(Runnable task) {
        // Null after destroy, so requests made after that are ignored.
        if (billingClient == null) {
            return;
        }
        if (billingClient.isReady()) {
            task.run();
        } else {
            // The client is not ready when setup has not finished or the connection dropped, so
            // the task waits for a new connection.
            startServiceConnection(task);
        }
    }

    private void queryPurchases() {
        List<Purchase> owned = new ArrayList<>();
        // Both product kinds are queried and merged into one list. A type whose query fails or
        // returns no list adds nothing, so the callback may get an empty list.
        for (String type : new String[] {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
            if (result.getResponseCode() == BillingResponse.OK && result.getPurchasesList() != null) {
                owned.addAll(result.getPurchasesList());
            }
        }
        callback.onPurchasesUpdated(owned);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // A new purchase with no old SKUs to replace.
        initiatePurchaseFlow(skuId, null, billingType);
    }

    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus,
                                     final String billingType) {
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType).setOldSkus(oldSkus).build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingResponse.OK) {
            // A null list on OK becomes empty, so callers can iterate without a null check.
            callback.onPurchasesUpdated(purchases == null ? new ArrayList<Purchase>() : purchases);
        } else {
            callback.onBillingFinished(responseCode);
        }
    }

    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            // Nulling the client marks the manager closed for executeWhenConnected.
            billingClient = null;
        }
    }
}
