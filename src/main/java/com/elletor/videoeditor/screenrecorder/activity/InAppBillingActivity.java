/*
 * Base screen that sells a single premium in-app item through the Play Billing client and stores
 * the premium flag in preferences. Each onResume connects if the billing service can be resolved.
 * When setup succeeds, it loads the premium item's details into skuDetailsList and works out the
 * premium flag again from existing purchases. launchPremiumPurchase needs a ready client and those
 * loaded details. Results arrive in onPurchasesUpdated, which marks premium, shows a confirmation
 * and acknowledges new purchases. The connection is ended in onDestroy.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.appcompat.app.WeakAlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elletor.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ActivityUtils;
import unnamed.ListUtils;
import unnamed.PremiumPreferences;

public class InAppBillingActivity extends PermissionActivity implements PurchasesUpdatedListener {

    /**
     * Built on the first resume and reused after that. While it is null, launchPremiumPurchase
     * treats it like a client that is not ready.
     */
    private BillingClient billingClient;

    private final String unavailableTestSku = "android.test.item_unavailable";
    private final String canceledTestSku = "android.test.canceled";
    private final String purchasedTestSku = "android.test.purchased";
    private final String refundedTestSku = "android.test.refunded";

    private final String donateSku = "donar";
    private final String premiumSku = "sku_premium";
    /**
     * The only SKU whose details are queried and which purchases are checked against.
     */
    private final List<String> premiumSkuList = Collections.singletonList(premiumSku);
    /**
     * Filled asynchronously by querySkuDetails and read by launchPremiumPurchase; it stays empty
     * until the first successful details query.
     */
    private final List<SkuDetails> skuDetailsList = new ArrayList<>();

    public InAppBillingActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. startBillingConnection reuses the client and skips connecting when
        // it is already ready.
        startBillingConnection();
    }

    @Override
    protected void onDestroy() {
        endBillingConnection();
        super.onDestroy();
    }

    private Intent createBillingServiceIntent() {
        // Bind intent limited to the com.android.vending package, used only to test whether that
        // billing service can be resolved on this device.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        return serviceIntent;
    }

    /**
     * True when at least one service answers the intent. If the query itself throws, it reports
     * the service as available so a connection is still tried.
     */
    private boolean isBillingServiceAvailable() {
        try {
            List<ResolveInfo> list = getPackageManager().queryIntentServices(createBillingServiceIntent(), 0);
            return list != null && list.size() > 0;
        } catch (Throwable e) {
            return true;
        }
    }

    private void startBillingConnection() {
        if (!isBillingServiceAvailable()) {
            return;
        }

        if (billingClient == null) {
            // enablePendingPurchases lets purchases in the PENDING state reach handlePurchase.
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Skips all work if the screen is closing by the time setup completes.
                    if (ActivityUtils.isFinishing(InAppBillingActivity.this)) {
                        return;
                    }
                    // Both calls need a ready client and run independently, so the details may
                    // arrive before or after the premium flag is restored.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingClient.isReady()) {
                        querySkuDetails();
                        restorePremiumState();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    private void endBillingConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * On OK, only the first purchase that contains the premium SKU goes to handlePurchase.
     * FEATURE_NOT_SUPPORTED gets its own message, and every other code, a user cancel included,
     * shows the generic billing error.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (ActivityUtils.isFinishing(this)) {
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // SUCCESS
            if (ListUtils.isNotEmpty(purchases)) {
                for (final Purchase purchase : purchases) {
                    if (purchase.getSkus().contains(premiumSku)) {
                        handlePurchase(purchase);
                        break;
                    }
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            // FEATURE_NOT_SUPPORTED
            new WeakAlertDialog.Builder(this)
                    .setMessage(R.string.dialog_message_billing_not_supported)
                    .setPositiveButton(R.string.dialog_button_i_see, null)
                    .show();
        } else {
            // Handle any other error codes.
            new WeakAlertDialog.Builder(this)
                    .setMessage(R.string.dialog_message_billing_error)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .show();
        }
    }

    /**
     * Only PURCHASED grants premium. The flag and the confirmation dialog come first, and then an
     * unacknowledged purchase is acknowledged with its token. PENDING changes nothing, so premium
     * waits until a later update or restore reports the purchase as bought.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            setPremiumStatus(true);
            showUpgradedDialog();

            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        final int responseCode = billingResult.getResponseCode();
                    }
                });
            }

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Here you can confirm to the user that they've started the pending
            // purchase, and to complete it, they should follow instructions that
            // are given to them. You can also choose to remind the user in the
            // future to complete the purchase if you detect that it is still
            // pending.
        }
    }

    /**
     * When the client is missing or not ready, it shows the not-supported message if the service
     * cannot be resolved. Otherwise it shows an error dialog whose button retries the connection.
     * With a ready client, it launches the flow only if the premium details have loaded; if they
     * have not, it returns without a message.
     */
    protected void launchPremiumPurchase() {
        if (billingClient == null || !billingClient.isReady()) {
            if (!isBillingServiceAvailable()) {
                new WeakAlertDialog.Builder(this)
                        .setMessage(R.string.dialog_message_billing_not_supported)
                        .setPositiveButton(R.string.dialog_button_i_see, null)
                        .show();
            } else {
                new WeakAlertDialog.Builder(this)
                        .setMessage(R.string.dialog_message_billing_error)
                        .setPositiveButton(R.string.dialog_button_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startBillingConnection();
                            }
                        })
                        .show();
            }
            return;
        }
        SkuDetails skuDetails = null;
        for (final SkuDetails item : skuDetailsList) {
            if (premiumSku.equals(item.getSku())) {
                skuDetails = item;
                break;
            }
        }
        if (skuDetails != null) {

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);

            // Already owning the item counts as upgraded, so the confirmation is shown.
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { // ITEM_ALREADY_OWNED
                showUpgradedDialog();
            }
        }
    }

    private void querySkuDetails() {
        if (billingClient != null && billingClient.isReady()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // "inapp" selects one-time products rather than subscriptions.
            params.setSkusList(premiumSkuList).setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (ListUtils.isNotEmpty(skuDetails)) {
                            // The list is replaced only on an OK, non-empty reply, so earlier
                            // details survive a failed or empty query.
                            skuDetailsList.clear();
                            skuDetailsList.addAll(skuDetails);
                        }
                    }
                }
            });
        }
    }

    /**
     * Works out premium from scratch, reading purchases synchronously: it is true only if an
     * acknowledged purchase lists the premium SKU. An unacknowledged purchase, a non-OK result or
     * no match stores false, which clears any earlier flag.
     */
    private void restorePremiumState() {
        boolean hasPremium = false;
        if (billingClient != null &&  billingClient.isReady()) {
            Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchases = result.getPurchasesList();
                if (ListUtils.isNotEmpty(purchases)) {
                    for (final Purchase purchase : purchases) {
                        if (purchase.isAcknowledged() && purchase.getSkus().contains(premiumSku)) {
                            hasPremium = true;
                            break;
                        }
                    }
                }
            }
        }
        setPremiumStatus(hasPremium);
    }

    private void setPremiumStatus(boolean enable) {
        PremiumPreferences.setPremium(this, enable);
    }

    /**
     * Not cancelable, so it closes only through its close or get-premium button. Both buttons
     * dismiss it first, and only get-premium then starts the purchase.
     */
    public void showPremiumDialog() {
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_layout_premium_view, null, false);
        final View closeButton = contentView.findViewById(R.id.img_close);
        final View getPremiumButton = contentView.findViewById(R.id.btn_get_premium);

        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(contentView)
                .setCancelable(false)
                .create();
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeakAlertDialog.dismiss(dialog);
                if (v.getId() == R.id.btn_get_premium) {
                    launchPremiumPurchase();
                }
            }
        };
        closeButton.setOnClickListener(clickListener);
        getPremiumButton.setOnClickListener(clickListener);

        dialog.show();
    }

    /**
     * A cancelable confirmation; its close and OK buttons both just dismiss it.
     */
    private void showUpgradedDialog() {
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_layout_upgraded_view, null);
        final View closeButton = contentView.findViewById(R.id.img_close);
        final View okButton = contentView.findViewById(R.id.btn_ok);
        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(contentView)
                .create();
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeakAlertDialog.dismiss(dialog);
            }
        };
        closeButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        dialog.show();
    }
}
