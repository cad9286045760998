/*
 * Lets the user pick an address for a record, either from points of interest near the device's
 * position or by typing one. Once location permission is granted, a LocationClient is asked for a
 * fix while a progress dialog and a 30-second timer run. The first non-null fix stops the client
 * and starts a GeocodeTask, which fetches nearby addresses through CCSAPI in the background and
 * refills the shared addresses list behind the ListView. Picking a row or confirming a typed
 * address ends the activity with RESULT_OK, with the text under EXTRA_ADDRESS and the coordinates
 * under EXTRA_LOCATION. Dismissing the progress dialog while no location is stored closes the
 * activity without a result.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.AddressInfo;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import android.text.TextUtils;

import app.files.PermissionUtils;
import app.res.DialogHelper;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.cytatia.LocationClient;
import app.cytatia.LocationInfo;
import app.cytatia.LocationReceiver;

import java.util.ArrayList;

public class GetLocationActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, View.OnClickListener, LocationReceiver{

	/**
	 * Result extra keys; EXTRA_LOCATION carries either a "longitude,latitude" string from the fix
	 * or the picked POI's formatted location, and EXTRA_ADDRESS carries the chosen or typed text.
	 */
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	
	private CCSAPI ccsApi = null;
	private ProgressDialog progressDialog = null;
	private ListView listView = null;
	private LocationClient locationManager = null;
	private GeocodeTask geocodeTask = null;
	/**
	 * Stays null until a fix arrives or a row is picked; whether it is empty decides, in the
	 * dismiss listener, if the activity finishes.
	 */
	private String currentLocation = null;
	/**
	 * Raw list of AddressInfo objects shared with the adapter; GeocodeTask replaces its contents
	 * in place so the adapter keeps the same reference, and onItemClick indexes into it by row
	 * position.
	 */
	private ArrayList addresses = new ArrayList();
	private AddressAdapter adapter = null;
	/**
	 * Timeout for getting a fix: 30000 ms in total, ticking each 1000 ms with nothing done per
	 * tick. Started with the progress dialog, cancelled when a fix arrives or the dialog is
	 * dismissed; if it runs out, the dismissal finishes the activity when no location is stored,
	 * and a failure toast follows.
	 */
	private CountDownTimer timeoutTimer = new CountDownTimer(30000, 1000){

		@Override
		public void onFinish() {
			dismissProgressDialog();
			Toast.makeText(GetLocationActivity.this, R.string.c_progress_get_local_failed, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
		
	};
	
	/**
	 * Acts only on a dialog that is showing, and clears the reference then, so a repeated call
	 * does nothing; dismissal runs the listener set in showProgressDialog.
	 */
	private void dismissProgressDialog() {
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
	
    private void showProgressDialog() {
    	timeoutTimer.start();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.c_record_get_location_ing));
        progressDialog.show();
        // However the dialog closes (timeout, geocode result or the user), this stops the timer,
        // cancels a geocode still in progress and closes the screen if no location has been
        // obtained.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				timeoutTimer.cancel();
				if (geocodeTask != null && geocodeTask.getStatus() == AsyncTask.Status.RUNNING) {
					geocodeTask.cancel(true);
				}
				if (TextUtils.isEmpty(currentLocation)) {
					finish();
				}
			}
		});
    }
	
	/**
	 * Row views kept in each row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		TextView titleView;
		TextView detailView;
	}
	
	/**
	 * Shows the list it is given, the activity's addresses, with name as title and address as
	 * detail; the item id is simply the position.
	 */
	private class AddressAdapter extends BaseAdapter {

		private Context context = null;
		private ArrayList items = null;
		
		public AddressAdapter(Context context, ArrayList items) {
			this.context = context;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertview == null) {
				holder = new ViewHolder();
				convertview = LayoutInflater.from(context).inflate(R.layout.get_location_item, null);
				holder.titleView = (TextView) convertview.findViewById(R.id.tv_location_item_title);
				holder.detailView = (TextView) convertview.findViewById(R.id.tv_location_item_detail);
				
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			
			// The list is raw, so each element is cast; only AddressInfo objects may go into it.
			AddressInfo address  = (AddressInfo) items.get(position);
			holder.titleView.setText(address.name);
			holder.detailView.setText(address.address);
			return convertview;
		}
	}
	
	/**
	 * Runs the lookup off the main thread: execute passes latitude then longitude as strings,
	 * doInBackground returns the Integer status from geocode, and onPostExecute applies it on the
	 * main thread.
	 */
	private class GeocodeTask extends AsyncTask {

		/**
		 * Starts as an empty list and is replaced only when the API call returns, so after a
		 * network or API failure the empty list is copied and the shown rows are cleared.
		 */
		ArrayList addresses = new ArrayList();
		
		// Returns 0 on success, 1 when there is no network, otherwise the API error code.
		protected Integer geocode(String... locations) {
			String latitude = locations[0];
			String longitude = locations[1];
			// While offline no request is made and the method falls through to return 1.
			if (CardUtils.isConnectOk(GetLocationActivity.this)) {
				try {
					addresses = ccsApi.getAddressPois(latitude, longitude, CardUtils.getLang());
					return 0;
				} catch (BaseException e) {
					e.printStackTrace();
					return e.code;
				}
			}
			return 1;
		}
		
		protected void onGeocodeResult(Integer result) {
			// A null list from the API leaves the shown rows as they were; any non-null list,
			// empty included, replaces them.
			if (addresses != null) {
				GetLocationActivity.this.addresses.clear();
				GetLocationActivity.this.addresses.addAll(addresses);
				adapter.notifyDataSetChanged();
			}
			// Dismissing here also stops the timeout; the activity stays open because
			// currentLocation was set before this task started.
			dismissProgressDialog();
    		if (result == 0) {
    			adapter.notifyDataSetChanged();
    		} else if (result == 1) {
    			Toast.makeText(GetLocationActivity.this, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText(GetLocationActivity.this, R.string.c_progress_get_local_failed, Toast.LENGTH_SHORT).show();
    		}
		}
		
		@Override
		protected Object doInBackground(Object[] object) {
			// The task is raw, so arguments arrive as Objects; index 0 is latitude and 1 is
			// longitude, matching the execute call.
			return geocode((String) object[0], (String) object[1]);
		}

		@Override
		protected void onPostExecute(Object result) {
			onGeocodeResult((Integer)result);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_location);
		listView = (ListView) findViewById(R.id.listview_get_location);
		listView.setOnItemClickListener(this);
		
		// Footer item with id 1 opens the dialog for entering an address by hand.
		View footerView = LayoutInflater.from(this).inflate(R.layout.get_location_item, null);
		TextView titleView = (TextView) footerView.findViewById(R.id.tv_location_item_title);
		TextView detailView = (TextView) footerView.findViewById(R.id.tv_location_item_detail);
		// The footer reuses the row layout without the detail line and with an icon before the
		// title.
		detailView.setVisibility(View.GONE);
		titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_group_add_corp, 0, 0, 0);
		footerView.setId(1);
		footerView.setOnClickListener(this);
		listView.addFooterView(footerView);
		
		// The adapter shares the addresses list, so later in-place changes need only
		// notifyDataSetChanged.
		adapter = new AddressAdapter(this, addresses);
		listView.setAdapter(adapter);
		ccsApi = MainApplication.getCCSApi();
	}
	
	/**
	 * Both ways out go through here; currentLocation is sent as it stands, so a typed address
	 * confirmed before any fix carries a null location.
	 */
	private void returnResult(String address) {
		Intent data = new Intent();
		data.putExtra(EXTRA_ADDRESS, address);
		data.putExtra(EXTRA_LOCATION, currentLocation);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No header view is added, so the row position matches the index into addresses.
		AddressInfo address  = (AddressInfo) addresses.get(position);
		// A picked row replaces the device coordinates with the POI's own formatted location.
		currentLocation = address.getFormatLocation();
		returnResult(address.name);
	}
	
	@Override
	public void onReceivedLocation(LocationInfo loc) {
		CardUtils.info("GetLocationActivity", "location=" + loc);
		if (loc != null) {
			timeoutTimer.cancel();
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			// Stored longitude first: latitude 31.2 and longitude 121.5 give "121.5,31.2", while
			// the geocode call below receives latitude first.
			currentLocation = longitude + "," + latitude;
			geocodeTask = new GeocodeTask();
			geocodeTask.execute("" + latitude, "" + longitude);
			// Stopping after the first fix keeps later fixes from starting further lookups.
			locationManager.stop();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 123 is the request code given to PermissionUtils.checkPermission in onStart; a fix is
		// requested only when this result shows fine location granted.
		if (requestCode == 123) {
			if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
				initLocation();
			}
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		showLocationSettingTip();
		PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 123, true,
				getString(R.string.cc659_open_location_permission_warning));
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        if (locationManager != null) {
            // The field is not cleared here, so locate finds the object still set.
            locationManager.release();
        }
    }
	
	/**
	 * Offers a shortcut to the system location settings, and does nothing while no LocationClient
	 * exists, as on the first onStart before permission has been granted.
	 */
	void showLocationSettingTip() {
        if (locationManager != null) {
            boolean gpsDisable = locationManager.isGPSLocationDisable();
            boolean wifiDisable = locationManager.isNetWorkLocationDisable();
            if ((locationManager.hasGPSLocation() && !gpsDisable) || (locationManager.hasNetworkLocation() && !wifiDisable)) {
                new DialogHelper.AlertDialogBuilder(this)
                        .setTitle(R.string.c_text_tips)
                        .setMessage(R.string.c_tips_open_location_setting)
                             
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg,
                                            int sum) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                })
                                
                        .setNegativeButton(R.string.cancle_button, null).create().show();
            }
        }
    }

    /**
     * Always builds a new client, replacing any earlier one, then asks for a fix.
     */
    void initLocation(){
        locationManager = new LocationClient(getApplicationContext());
        locate();
    }

    /**
     * The listener is set before requestLocation so the fix reaches onReceivedLocation; the
     * progress dialog and its timeout start right after the request.
     */
    void locate() {
        if (locationManager == null) {
            locationManager = new LocationClient(getApplicationContext());
        }
        locationManager.setLocationListener(this);
        locationManager.requestLocation();
        showProgressDialog();
    }
    
    private void showAddAddressDialog() {
    	View dialogView = LayoutInflater.from(this).inflate(R.layout.add_address_dialog, null);
    	final EditText editText = (EditText) dialogView.findViewById(R.id.edt_add_address);
    	final TextView remainCountView = (TextView) dialogView.findViewById(R.id.tv_add_address_count);
    	editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows 170 minus the current length, e.g. 20 characters display 150.
				remainCountView.setText("" + (170 - s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        new DialogHelper.AlertDialogBuilder(this)
				.setTitle(R.string.c_create_new_address)
				.setView(dialogView)
				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CCEUtils.hideSoftKeyBoard(GetLocationActivity.this, editText);
								// Surrounding whitespace is trimmed, so input of only spaces
								// counts as empty and shows the toast instead of returning.
								String address = editText.getText().toString().trim();
								if (!TextUtils.isEmpty(address)) {
									returnResult(address);
								} else {
									Toast.makeText(GetLocationActivity.this, R.string.address_is_null, Toast.LENGTH_LONG).show();
								}
							}
						}).setNegativeButton(R.string.button_cancel, null).create().show();
        // Focus is taken at once and the keyboard asked for 300 ms later, once the dialog has been
        // shown.
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager manager = ((InputMethodManager) GetLocationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE));
		        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
    }

	@Override
	public void onClick(View v) {
		// Id 1 is the one given to the footer view in onCreate.
		if (v.getId() == 1) {
			showAddAddressDialog();
		}
	}

}
