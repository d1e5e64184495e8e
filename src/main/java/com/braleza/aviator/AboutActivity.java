/*
 * Shows the About screen, whose HTML text carries the build's version, with Up acting as Back.
 */
package com.braleza.aviator;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tv = findViewById(R.id.aboutView);
        // Version name then version code fill the format placeholders of about_text in that order,
        // before HTML parsing.
        tv.setText(Html.fromHtml(String.format(getString(R.string.about_text), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public boolean onNavigateUp() {
        super.onBackPressed();
        return true;
    }
}
