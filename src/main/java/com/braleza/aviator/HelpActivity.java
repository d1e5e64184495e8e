/*
 * Displays one HTML help text chosen by the caller, applies the app's brightness setting on every
 * resume, and lets Up act as Back.
 */
package com.braleza.aviator;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class HelpActivity extends Activity {

	public static final String EXTRA_HELP_ID = "HELP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

		// The caller passes a string resource id under EXTRA_HELP_ID; without one the view stays
		// empty.
		Integer id = (Integer) getIntent().getExtras().get(EXTRA_HELP_ID);
		
		if (id == null) return;
		
		TextView tv = findViewById(R.id.helpView);
        tv.setText(Html.fromHtml(getString(id), Html.FROM_HTML_MODE_LEGACY));
	}

	@Override
	public boolean onNavigateUp() {
		super.onBackPressed();
		return true;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
		Aviator.instance.fullBrightness(this);
    }

}
