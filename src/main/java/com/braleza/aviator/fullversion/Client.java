/*
 * Tracks whether the full version is owned, using the Play Billing client. Once the connection
 * reports OK, it queries subscription purchases and marks the full version if the full-version
 * product is in the purchased state, acknowledging it when needed. checkFullVersionStatus runs the
 * query again once four hours have passed since the last completed check. buyFullVersion looks up
 * the product details and launches the billing flow, and the outcome comes back through
 * onPurchasesUpdated to the FVBillingResult stored by that call. Each completed status check
 * notifies the app object through fullVersionCheckResult.
 */
package com.braleza.aviator.fullversion;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.braleza.aviator.Aviator;

import java.util.ArrayList;
import java.util.List;

public class Client implements PurchasesUpdatedListener, PurchasesResponseListener
{
	private static final String TAG = Client.class.getSimpleName();
	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 ms, which fits in an int.
	 */
	private static final int FULL_VERSION_CHECK_TIME = 4 * 60 * 60 * 1000; // 4 hrs

	private static final String FULL_VERSION = "full_version_2";

	private final BillingClient billingClient;
	/**
	 * Only the connection listener sets this; checkFullVersionStatus skips the query while it is
	 * false.
	 */
	private boolean connected;
	private boolean fullVersion;
	private Purchase fullVersionPurchase;
	/**
	 * Zero means no check has completed yet or resetChecker cleared it; while it is zero,
	 * checkFullVersionStatus does nothing, so the first query comes from the setup callback.
	 */
	private long lastFullVersionCheck;
	/**
	 * This is the caller of the latest buyFullVersion, which receives purchase outcomes; it stays
	 * null until the first purchase attempt.
	 */
	private FVBillingResult result;

	public Client(Aviator context)
	{
			billingClient = BillingClient.newBuilder(context)
				.setListener(this)
				.enablePendingPurchases()
				.build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					Log.d(TAG, "Billing setup finished "+billingResult);
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					{
						// The BillingClient is ready. You can query purchases here.
						connected = true;
						// The first status query runs here, as soon as the service reports OK.
						receive();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {
					Log.w(TAG, "Billing setup disconnected");
					connected = false;
				}
			});
	}

	/**
	 * While the time is zero, checkFullVersionStatus skips its query until a later completed query
	 * stores a new time.
	 */
	void resetChecker()
	{
		lastFullVersionCheck = 0;
	}

	public void checkFullVersionStatus()
	{
		// Example: after a check at 10:00, a call at 13:59 does nothing and a call at 14:00
		// queries again, if connected.
		if (lastFullVersionCheck != 0 && System.currentTimeMillis() >= (lastFullVersionCheck + FULL_VERSION_CHECK_TIME))
		{
			// four hours check interval
			if (connected)
				receive();
		}
	}

	private void receive()
	{
		Log.d(TAG, "Querying purchases");
		// option to check free period
		if (freePeriod())
		{
			fullVersion = true;
			Log.d(TAG, "Full version confirmed");
			lastFullVersionCheck = System.currentTimeMillis();
			Aviator.instance.fullVersionCheckResult();
			return;
		}

		// Only subscription purchases are queried, so the full-version product is treated as a
		// subscription.
		QueryPurchasesParams so = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.SkuType.SUBS)
				.build();
		billingClient.queryPurchasesAsync(
				so,
				this
		);
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
		Log.d(TAG, "Querying purchases - onQueryPurchasesResponse " + billingResult);
		// On an error the previous status and check time are kept, so a failed query neither
		// clears the full version nor restarts the four-hour interval.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			Log.d(TAG, "Querying purchases error " + billingResult.getResponseCode());
			return;
		}
		// The status is cleared before the scan so a missing or unpurchased product turns it off;
		// fullVersionPurchase is not cleared and keeps the last purchase found.
		fullVersion = false;
		purchaseLoop:
		for (Purchase p : purchases)
		{
			for (String sku : p.getProducts())
			{
				if (FULL_VERSION.equals(sku) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
				{
					fullVersionPurchase = p;
					fullVersion = true;
					Log.d(TAG, "Full version confirmed");
					if (!p.isAcknowledged())
					{
						Log.d(TAG, "...but not acknowledged");
						acknowledgePurchase(p);
					}
					// The labelled break leaves both loops at the first match.
					break purchaseLoop;
				}
			}
		}
		lastFullVersionCheck = System.currentTimeMillis();
		Aviator.instance.fullVersionCheckResult();
	}

	public boolean isFullVersion()
	{
		return fullVersion;
	}

	void buyFullVersion(FVBillingResult result)
	{
		// The caller is stored first because the outcome arrives later through onPurchasesUpdated,
		// not through this method.
		this.result = result;
	// Start the purchase flow
		List<String> skus = new ArrayList<>(1);
		skus.add(FULL_VERSION);
		SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
				.setSkusList(skus)
				.setType(BillingClient.SkuType.SUBS)
				.build();
		billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Process the result.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty())
				{
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetailsList.get(0))
							.build();
					billingClient.launchBillingFlow(result.getActivity(), flowParams);
				}
				else
				{
					Log.i(TAG, "Skus details error " + billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
					result.fullVersionPurchaseError();
				}
			}
		});
	}

	Purchase getPurchaseDetails() {
		return fullVersionPurchase;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// An OK response with a null list goes to the error branch; an OK list without the
		// purchased full-version product clears the status and notifies nobody.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
		{
			fullVersion = false;
			for (Purchase p : purchases)
			{
				for (String sku : p.getProducts())
				{
					if (FULL_VERSION.equals(sku) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					{
						fullVersionPurchase = p;
						fullVersion = true;
						Log.i(TAG, "Full version purchased");
						// The caller is told before the acknowledgement is sent, so its thanks
						// dialog does not wait for it.
						if (result != null)
							result.fullVersionPurchased();
						acknowledgePurchase(p);
						return;
					}
				}
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			Log.i(TAG, "Full version purchase canceled");
			if (result != null)
				result.fullVersionPurchaseCanceled();
		}
		else
		{
			Log.i(TAG, "Full version purchase error " + billingResult.getResponseCode()+": "+billingResult.getDebugMessage());
			if (result != null)
				result.fullVersionPurchaseError();
		}
	}

	private void acknowledgePurchase(Purchase p)
	{
		Log.i(TAG, "Acknowledging Full version purchase");
		AcknowledgePurchaseParams ap = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(p.getPurchaseToken())
				.build();
		// The acknowledgement result is only logged; after a failure, the next query that finds
		// the purchase unacknowledged sends it again.
		billingClient.acknowledgePurchase(ap, billingResult -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				Log.i(TAG, "Full version purchase acknowledged");
			}
			else
			{
				Log.e(TAG, "Full version purchase acknowledgement FAILED "+String.valueOf(billingResult));
			}
		});
	}

	public boolean freePeriod() {
		return false;
	}
}
