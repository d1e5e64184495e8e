/*
 * Shows whether the full version is active, with its purchase time and auto-renewal state. One
 * button buys it, renews it, or opens the app's store listing to manage the subscription. The
 * FVBillingResult callbacks only record which dialog to show; onPostResume then shows that dialog
 * once and clears the request. Views are refreshed from the shared billing client on each resume.
 */
package com.braleza.aviator.fullversion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

import java.util.Date;
import java.util.Locale;

public class FullVersionActivity extends Activity implements FVBillingResult
{
	private final static String TAG = FullVersionActivity.class.getSimpleName();

	/**
	 * Holds the BillingDialogFragment index waiting to be shown, or D_NONE; the purchase callbacks
	 * set it and onPostResume uses it up.
	 */
	public int showDialog;

	// dialogs are showed in onPostResume()

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullversion);

		showDialog = BillingDialogFragment.D_NONE;
		// show the Up button in the action bar.
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		final TextView fvDescView = findViewById(R.id.fvFullVersionDescView);
		fvDescView.setText(Html.fromHtml(getString(R.string.full_version_desc), Html.FROM_HTML_MODE_LEGACY));
	}

	@Override
	protected void onStart()
	{
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume");

		setupViews();
		Aviator.instance.fullBrightness(this);
	}

	@Override
	protected void onPostResume()
	{
		Log.i(TAG, "onPostResume "+showDialog);
		super.onPostResume();

		// The callbacks can arrive while the billing screen covers this activity, so the dialog
		// waits until the activity has resumed.
		if (showDialog != BillingDialogFragment.D_NONE) {
			// got full version result
			final BillingDialogFragment newFragment = new BillingDialogFragment();
			newFragment.setIndex(showDialog);
			newFragment.setActivity(this);
			newFragment.show(getFragmentManager(), null);
			// Clearing the index makes each outcome show one dialog, with no repeat on the next
			// resume.
			showDialog = BillingDialogFragment.D_NONE;
		}
	}

	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop");
		super.onStop();
	}

	private void setupViews()
	{
		final boolean fullVersion = Aviator.instance.billing.isFullVersion();
		final Purchase purchaseInfo = Aviator.instance.billing.getPurchaseDetails();

		final TextView fvActiveView = findViewById(R.id.fvActiveView);
		fvActiveView.setText(Html.fromHtml(String.format(Locale.getDefault(), "%s %s",
				getString(R.string.full_version_active),
				getString(fullVersion ? R.string.yes : R.string.no)),
				Html.FROM_HTML_MODE_LEGACY));

		final TextView tv = findViewById(R.id.fvInfoView);
		// If the full version is not active, the purchase info is shown. If it is active with an
		// auto-renewing purchase, the full-version info is shown. If it is active with no purchase
		// record or with renewal off, the auto-renewal info is shown.
		tv.setText(Html.fromHtml(getString(fullVersion ? (purchaseInfo != null && purchaseInfo.isAutoRenewing() ? R.string.text_full_version_info : R.string.text_auto_renewal_info) : R.string.text_purchase_info), Html.FROM_HTML_MODE_LEGACY));

		final TextView purchaseTimeView = findViewById(R.id.fvPurchaseTime);
		final TextView renewalView = findViewById(R.id.fvRenewalView);
		// The purchase time and renewal rows need a purchase record, so they are hidden without
		// one or without the full version.
		if (fullVersion && purchaseInfo != null)
		{
			final Date purchaseTime = new Date(purchaseInfo.getPurchaseTime());
			purchaseTimeView.setText(String.format(Locale.getDefault(), "%s %s %s", getString(R.string.purchase_time), Aviator.instance.dateFormat.format(purchaseTime), Aviator.instance.timeFormat.format(purchaseTime)));
			purchaseTimeView.setVisibility(View.VISIBLE);

			renewalView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.auto_renewal), getString(purchaseInfo.isAutoRenewing() ? R.string.yes : R.string.no)));
			renewalView.setVisibility(View.VISIBLE);
		}
		else
		{
			purchaseTimeView.setVisibility(View.GONE);
			renewalView.setVisibility(View.GONE);
		}

		final Button button = findViewById(R.id.purchaseCancelButton);
		if (!fullVersion) {
			button.setText(R.string.purchase_full_version);
		}
		else
		{
			// The label matches onButtonClick: an auto-renewing purchase offers cancel, and one
			// with renewal off offers renew.
			button.setText(purchaseInfo != null && purchaseInfo.isAutoRenewing() ? R.string.cancel_full_version : R.string.renew_full_version);
		}
	}

	@Override
	public boolean onNavigateUp() {
		// Up acts like the back button instead of opening a parent activity.
		super.onBackPressed();
		return true;
	}

	public void onButtonClick(View view)
	{
		Log.i(TAG, "onButtonClick");
		if (!Aviator.instance.billing.isFullVersion())
		{
			Aviator.instance.billing.buyFullVersion(this);
		}
		else
		{
			final Purchase purchaseInfo = Aviator.instance.billing.getPurchaseDetails();
			// With no purchase record, or an auto-renewing one, the user goes to the store listing
			// to manage it; resetChecker first stops the four-hour recheck until a later query
			// stores a new time. A purchase with renewal off is bought again instead.
			if (purchaseInfo == null || purchaseInfo.isAutoRenewing())
			{
				Aviator.instance.billing.resetChecker();

				final Intent purchaseIntent = new Intent(Intent.ACTION_VIEW);
				purchaseIntent.setData(Uri.parse("market://details?id=com.braleza.aviator"));
				startActivity(purchaseIntent);
			}
			else
			{
				Aviator.instance.billing.buyFullVersion(this);
			}
		}
	}

	@Override
	public void fullVersionPurchased() {
		Log.i(TAG, "fullVersionPurchased");
		showDialog = BillingDialogFragment.D_THANKS;
	}

	@Override
	public void fullVersionPurchaseCanceled() {
		Log.i(TAG, "fullVersionPurchaseCanceled");
		showDialog = BillingDialogFragment.D_CANCELED;
	}

	@Override
	public void fullVersionPurchaseError() {
		Log.i(TAG, "fullVersionPurchaseError");
		showDialog = BillingDialogFragment.D_ERROR;
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

}
