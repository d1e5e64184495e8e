/*
 * Builds an alert dialog for one billing outcome, taking its title, message and button labels from
 * one row of a resource table chosen by the index. The positive button either opens the full
 * version screen or starts the purchase again through the shared billing client, using the
 * callback holder given to setActivity. The negative button does nothing in its listener and just
 * closes the dialog. setIndex and setActivity must be called before show, since onCreateDialog
 * reads both.
 */
package com.braleza.aviator.fullversion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.braleza.aviator.Aviator;
import com.braleza.aviator.R;

public class BillingDialogFragment extends DialogFragment
{
	/**
	 * These are row indexes into dialogResources; D_NONE means no dialog is pending and is not a
	 * valid row.
	 */
	public static final int D_NONE = -1;
	public static final int D_WELCOME = 0;
	public static final int D_NOLONGER = 1;
	public static final int D_THANKS = 2;
	public static final int D_CANCELED = 3;
	public static final int D_ERROR = 4;

	/**
	 * Each row holds the title, message, positive label and negative label in that order; a zero
	 * negative label means no negative button, as in the thanks row.
	 */
	private static final int[][] dialogResources = {
		{R.string.dlg_title_welcome, R.string.dlg_text_welcome, R.string.dlg_btn_go_full, R.string.dlg_btn_later},
		{R.string.dlg_title_nolonger, R.string.dlg_text_nolonger, R.string.dlg_btn_go_full, R.string.dlg_btn_later},
		{R.string.dlg_title_thanks, R.string.dlg_text_thanks, R.string.dlg_btn_go_ok, 0},
		{R.string.dlg_title_canceled, R.string.dlg_text_canceled, R.string.dlg_ok_tryagain, R.string.dlg_btn_later},
		{R.string.dlg_title_error, R.string.dlg_text_error, R.string.dlg_ok_tryagain, R.string.dlg_btn_later}
	};

	private FVBillingResult billingResult;
	private int index;

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setActivity(FVBillingResult billingResult)
	{
		this.billingResult = billingResult;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab
				.setTitle(dialogResources[index][0])
				.setMessage(dialogResources[index][1])
				.setPositiveButton(dialogResources[index][2],
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// D_THANKS matches no case, so its positive button only closes the
								// dialog.
								switch (index)
								{
									case D_WELCOME:
									case D_NOLONGER: // GO FULL VERSION FROM DIALOG
										// billingResult stays null when setActivity was not
										// called, and then the click does nothing.
										if (billingResult != null)
											startActivity(new Intent(billingResult.getActivity(), FullVersionActivity.class)); // view from dialog
										break;
									case D_CANCELED:
									case D_ERROR: // TRY AGAIN
										if (billingResult != null)
											Aviator.instance.billing.buyFullVersion(billingResult);
										break;
								}
							}
						}
				);
		if (dialogResources[index][3] != 0)
		{
			ab.setNegativeButton(dialogResources[index][3],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// don't do anything
					}
				});
		}
		return ab.create();
	}
}
