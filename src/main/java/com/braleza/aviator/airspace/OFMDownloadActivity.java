package com.braleza.aviator.airspace;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.util.IOUtils;
import com.braleza.aviator.Aviator;
import com.braleza.aviator.HelpActivity;
import com.braleza.aviator.R;
import com.braleza.aviator.flightplan.FlightPlan;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity downloading the AirSpace data from the online resources
 */
public class OFMDownloadActivity extends Activity implements BackgroundLoader {
	private static final String TAG = "OFMDownloadActivity";
	private static final String URL = "https://aviator.example/sectors/list.json";
	private AreasAdapter adapter; // The list adapter 
	/**
	 * Set, dismissed and cleared on the UI thread.
	 */
	private volatile Dialog dialog; // The spinning dialog 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ofm_download);
		
		// Initialize the list view
		ListView lv = findViewById(R.id.areasListView);
		View emptyTextView = findViewById(R.id.emptyTextView);
		lv.setEmptyView(emptyTextView);
		
		// Have the back button in the action bar
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
        // Get the list of areas as a background thread to look responsive
		loadAreas();
	}

	private void loadAreas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				try {
					url = new URL(URL);
				} catch (MalformedURLException e) {
					// Bad URL
					url = null; // This makes the next part to fail too
					Log.w(TAG, "Bad URL " + e);
					runOnUiThread(new Runnable() {
						@Override
						public void run()
					    {  
					        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
					    }
					});
				}
				HttpURLConnection urlConnection = null;
				String json;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					// A zero code stands for "no connection object", and it fails the HTTP_OK
					// check below like any other error status.
					int code = 0;
					if (urlConnection != null) {
						code = urlConnection.getResponseCode();
					}
					if (code != HttpURLConnection.HTTP_OK) {
						Log.w(TAG, "RTT response code " + code);
						runOnUiThread(new Runnable() {
							@Override
							public void run()
						    {  
						        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
						    }
						});
						return;
					}
					// Load the streams
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					byte[] bytes = IOUtils.readInputStreamFully(in, false);
					json = new String(bytes, StandardCharsets.UTF_8);
				} catch (IOException e) {
					Log.w(TAG, "Exception " + e);
					e.printStackTrace();
					// Show a message to user that we have failed
					runOnUiThread(new Runnable() {
						@Override
						public void run()
					    {  
					        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
					    }
					});
					return;
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				// Reached only when the read succeeded, because every failure path above returns.
				Log.d(TAG, json);
				// Parse the JSON data to get the list of areas
				try {
					JSONObject jo = new JSONObject(json);
					// Only version 1 of the list format is supported
					int version = jo.getInt("version");
					if (version != 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run()
						    {  
						        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
						    }
						});
						return;
					}
					JSONArray ja = jo.getJSONArray("data");
					final List<Area> areas = new ArrayList<>();
					// Every entry must have name, url and time; one missing or mistyped field
					// throws JSONException and drops the whole list, not just that entry.
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jso = ja.getJSONObject(i);
						Area a = new Area();
						a.name = jso.getString("name");
						a.url = jso.getString("url");
						a.time = jso.getLong("time");						
						areas.add(a);
					}
					// Change to the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Show the list
							final ListView lv = findViewById(R.id.areasListView);		
							// Create an adapter for the list and link them together
							adapter = new AreasAdapter(OFMDownloadActivity.this, areas);
							lv.setAdapter(adapter);
						}
					});
				} catch (JSONException e) {
					// This should never happen on valid JSON
					Log.w(TAG, "JSON exception " + e);
					// Show a message to user that we have failed
					runOnUiThread(new Runnable() {
						@Override
						public void run()
					    {  
					        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
					    }
					});
					return;
				}
			}
		}).start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_help:
				Intent i = new Intent(this, HelpActivity.class);
				i.putExtra(HelpActivity.EXTRA_HELP_ID, R.string.help_ofm);
				startActivity(i);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
    /**
     * Up navigation behaves like the back button instead of starting a parent activity.
     */
    @Override
    public boolean onNavigateUp() {
		// Return to the application on the back button
    	super.onBackPressed();
    	return true;
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Set the full brightness
		Aviator.instance.fullBrightness(this);
	}
    
    /**
     * Dismissing the dialog before the activity goes away keeps its window from outliving the
     * activity.
     */
    @Override
    protected void onDestroy()
    {
    	// The dialog is kept, so a download still running restores focus when it ends.
    	if (dialog != null) {
			dialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    /**
     * Invoked, when user clicks on one of the areas
     * @param view The view
     */
    public void onClick(final View view) {
    	final Area area = (Area) view.getTag();
    	// Load the data only if this is full version
    	if (area == null || !Aviator.instance.billing.isFullVersion()) {
    		return;
    	}
    	// Show the GUI disabler for downloading
		Aviator.instance.mainActivity.disableFocus(true);
		// Download the specific area at the background to not block the GUI
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				try {
					url = new URL(area.url);
				} catch (MalformedURLException e) {
					// Bad URL
					url = null; // This makes the next part to fail too
					Log.w(TAG, "Bad URL " + e);
					runOnUiThread(new Runnable() {
						@Override
						public void run()
					    {  
					        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
					    }
					});
				}
				
				// And show a spinny dialog informing the user to wait
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog = ProgressDialog.show(OFMDownloadActivity.this, "Loading air space data", "Please wait...", true);
					}
				});
				
				HttpURLConnection urlConnection = null;
				byte[] bytes;
				try {
					// Open the connection
					urlConnection = (HttpURLConnection) url.openConnection();
					int code = urlConnection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						Log.w(TAG, "RTT response code " + code);
						runOnUiThread(new Runnable() {
							@Override
							public void run()
						    {  
						        Toast.makeText(OFMDownloadActivity.this, R.string.areas_download_list_error, Toast.LENGTH_LONG).show();
						    }
						});
						// Close the spinning dialog and enable the GUI again
						OFMDownloadActivity.this.loadingFailed();
						return;
					}
					// Load the streams
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					bytes = IOUtils.readInputStreamFully(in, false);
				} catch (IOException | NullPointerException ex) {
					Log.w(TAG, "Exception " + ex);
					ex.printStackTrace();
					OFMDownloadActivity.this.loadingFailed();
					return;
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				
				// Prepare a stream
				InputStream bin = new ByteArrayInputStream(bytes);
				AIXMParser aixmp = new AIXMParser(OFMDownloadActivity.this, bin);
				aixmp.execute();
			}
		}).start();
    }

    /**
     * Called away from the UI thread, so the toast and the dialog's dismissal are posted through
     * runOnUiThread.
     */
    @Override
	public void loadingFinished(Set<AirSpace> airSpaces, Set<Aerodrome> aerodromes, Set<POI> points) {
		// Pass the result to the application
		Aviator.instance.setNewAirSpace(airSpaces);
		Aviator.instance.setNewAerodromes(aerodromes);
		Aviator.instance.setNewPoints(points);
		// Show an info toast
		runOnUiThread(new Runnable() {
			@Override
			public void run()
		    {  
		        Toast.makeText(OFMDownloadActivity.this, getString(R.string.asload_finished), Toast.LENGTH_LONG).show();
				// Run after the job that showed the dialog; focus is re-enabled together with
				// dismissing it.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					Aviator.instance.mainActivity.disableFocus(false);
				}
		    }
		});
	}

	@Override
	public void loadingFailed() {
		// Show an info toast
		runOnUiThread(new Runnable() {
			@Override
			public void run()
		    {  
		        Toast.makeText(OFMDownloadActivity.this, getString(R.string.asload_failed), Toast.LENGTH_LONG).show();
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
					Aviator.instance.mainActivity.disableFocus(false);
				}
		    }
		});
	}

	/**
	 * This activity loads only air space data, never flight plans, so this callback has no valid
	 * use here.
	 */
	@Override
	public void loadingFPFinished(FlightPlan fp) {
		// This should never happen
		throw new UnsupportedOperationException();
	}
}
