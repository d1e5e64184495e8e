/*
 * Callbacks the billing client uses to report purchase outcomes, plus the activity to launch from.
 */
package com.braleza.aviator.fullversion;

import android.app.Activity;

public interface FVBillingResult
{
	void fullVersionPurchased();

	void fullVersionPurchaseCanceled();

	void fullVersionPurchaseError();

	Activity getActivity();
}
