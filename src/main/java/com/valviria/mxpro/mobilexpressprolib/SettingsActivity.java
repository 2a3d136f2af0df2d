/*
 * Settings screen that lets the user pick a camera type and a save format and stores both in the
 * company JSON settings. onCreate parses the product JSON from the intent, loads the saved company
 * settings or starts from an empty object, fills both spinners and selects the stored values. The
 * save format row is shown only on newer Android levels or when the products include passport
 * options. Done, either the button or the fifth fragment button, writes the settings and returns
 * settingChanged true; Back returns false without writing.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ActionBarActivity
implements ButtonsFragment.FragmentButtonClickHandler {

	private JSONObject datajsonobject;
	Spinner mySpinnerCameraTypeSettings;
	Spinner mySpinnerSaveFormatSettings;

	LinearLayout myLinearLayoutSaveFormatSettings;

	ArrayAdapter<String> cameraTypeAdapter = null;

	JSONObject myCompanyJSONObject = null;
	boolean settingChanged = false;

	ArrayAdapter<String> saveFormatAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		CommonUtils.setLandscapeViewValue(this);

		FrameLayout frameLayoutContainer = (FrameLayout)findViewById(R.id.frameLayoutContainer);
		ViewGroup.LayoutParams frameLayoutParams = frameLayoutContainer.getLayoutParams();
		// The fragment container takes the shared bottom bar height so that the buttons line up
		// with other screens.
		frameLayoutParams.height =  CommonUtils.cuBottomViewHeight;
		frameLayoutContainer.setLayoutParams(frameLayoutParams);

		// Get the bundle
		Bundle bundle = getIntent().getExtras();

		String datajsonobjectString = bundle.getString("datajsonobjectString");

		// Without valid product JSON the screen cannot decide what to show, so it shows a message,
		// finishes and returns before any view setup.
		try {
			datajsonobject = new JSONObject(datajsonobjectString);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "Error : The Product JSON Object creation error in PhotoPrints. Could not continue.",Toast.LENGTH_LONG).show();
			finish();
			return ;
		}

		mySpinnerCameraTypeSettings = (Spinner) findViewById(R.id.spinnerCameraTypeSettings);
		mySpinnerSaveFormatSettings = (Spinner) findViewById(R.id.spinnerSaveFormatSettings);
		myLinearLayoutSaveFormatSettings = (LinearLayout) findViewById(R.id.linearLayoutSaveFormatSettings) ;


		cameraTypeAdapter = new ArrayAdapter<String>(this,R.layout.dg_simple_spinner_dropdown_item,CommonUtils.CameraType );
		cameraTypeAdapter.setDropDownViewResource(R.layout.dg_simple_spinner_dropdown_item);
		mySpinnerCameraTypeSettings.setAdapter(cameraTypeAdapter);

		myCompanyJSONObject =	CommonUtils.loadCompanyJsonFile(this, "company.json");
		// With no saved settings, an empty object is used; the lookups in setCompanyJsonValues
		// then get their "" defaults.
		if (myCompanyJSONObject == null) {
			// Could not load company json.. hence let us create one of our own
			myCompanyJSONObject = new JSONObject();
		}

		boolean isPassPortPreviewPresent = false;
		try {
			// Looks through the DisplayProducts entries and stops at the first whose ArrayName is
			// PassPortSizeOptions. A missing array or a bad entry throws, and the flag stays
			// false.
			JSONArray displayJsonArray = datajsonobject.getJSONArray("DisplayProducts");

			for (int i=0 ; i< displayJsonArray.length();i++) {
				JSONObject arrayNameObject = displayJsonArray.getJSONObject(i);
				String arrayName = CommonUtils.getStringFromJson(arrayNameObject,"ArrayName","");
				if (arrayName.isEmpty() == false) {
					if (arrayName.equals("PassPortSizeOptions")) {
						isPassPortPreviewPresent = true;
						break;
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The save format row is hidden only when both tests hold: API 18 without passport options
		// hides it, API 18 with them shows it, and API 19 or later always shows it.
		if ((Build.VERSION.SDK_INT < 19) && (isPassPortPreviewPresent== false) ) {
			myLinearLayoutSaveFormatSettings.setVisibility(View.GONE);
		}
		else {
			myLinearLayoutSaveFormatSettings.setVisibility(View.VISIBLE);
		}

		saveFormatAdapter = new ArrayAdapter<String>(this,R.layout.dg_simple_spinner_dropdown_item,CommonUtils.SaveFormat );
		saveFormatAdapter.setDropDownViewResource(R.layout.dg_simple_spinner_dropdown_item);
		mySpinnerSaveFormatSettings.setAdapter(saveFormatAdapter);

		// Called after both adapters are attached, because the selections are indexes into their
		// lists.
		setCompanyJsonValues();

		findViewById(R.id.buttonDoneSettings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doneClicked();				
			}
		});

		findViewById(R.id.buttonBackSetting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Back reports no change and writes nothing, even if the spinners were moved.
				settingChanged = false;
				data.putExtra("settingChanged", settingChanged);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		// The fragment is added only on first creation; after a recreation the fragment manager
		// restores it, so adding it again would create a duplicate.
		if (savedInstanceState == null) {
			// During initial setup, plug in the buttons fragment.
			String getFragmentString = CommonUtils.readFileFromAssets ("SettingFragmentJson.json", this);
			ButtonsFragment bf = new ButtonsFragment();

			// Pass the fragment JSON read from the assets to the fragment as an argument
			Bundle fragmentBundle = new Bundle();
			fragmentBundle.putString("fragmentString", getFragmentString);
			bf.setArguments(fragmentBundle);

			getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, bf).commit();
		}

		setOrientation();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Remember the new orientation of the screen
		CommonUtils.Orientation = newConfig.orientation;

		setOrientation();
	}

	void setOrientation() {
		if (!CommonUtils.MyIsLandscapeMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	void doneClicked() {
		// On a failed save the message is shown and the screen stays open.
		String errorMessage = writeCompanyJson();
		if (!errorMessage.isEmpty()) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		Intent data = new Intent();
		// settingChanged becomes true only after writeCompanyJson returns an empty message.
		settingChanged = true;
		data.putExtra("settingChanged", settingChanged);
		setResult(Activity.RESULT_OK, data);
		finish();
	}


	/**
	 * Returns "" on success. A failed preference write and a thrown exception give different
	 * messages, and doneClicked shows either one without closing the screen.
	 */
	String writeCompanyJson() {
		String errorMessage = "";
		try {
			String cameraType = mySpinnerCameraTypeSettings.getSelectedItem().toString();
			String saveFormat = mySpinnerSaveFormatSettings.getSelectedItem().toString();

			// Puts the two keys over any existing values; other keys in the loaded settings object
			// are saved back unchanged.
			myCompanyJSONObject.put("CameraType",cameraType );
			myCompanyJSONObject.put("SaveFormat", saveFormat );

			boolean ret = CommonUtils.saveCompanyJsonFileToPreference(this, "company.json", myCompanyJSONObject.toString());
			if (!ret) {
				errorMessage = "Error : Unable to write settings file.";

			}
		} 
		catch (Exception e) {
			errorMessage = "Error : Unable to write settings file. Please try again by restarting app or reinstalling app." ;

		}
		return  errorMessage;

	}


	void setCompanyJsonValues() {


		String cameraType = CommonUtils.getStringFromJson(myCompanyJSONObject, "CameraType", "");
		// Turns the stored text into a spinner position through the same list that fills the
		// adapter.
		int cameraTypeSelectedPosition = CommonUtils.getSelectedPotisionFromTypeValue(cameraType, CommonUtils.CameraType);
		mySpinnerCameraTypeSettings.setSelection(cameraTypeSelectedPosition);

		String saveFormat = CommonUtils.getStringFromJson(myCompanyJSONObject, "SaveFormat", "");
		int saveFormatSelectedPosition = CommonUtils.getSelectedPotisionFromTypeValue(saveFormat, CommonUtils.SaveFormat);
		mySpinnerSaveFormatSettings.setSelection(saveFormatSelectedPosition);
	}

	@Override
	public void FragmentButtonClickOneComplete(String theFragmentJson,String theId, View v) {

	}

	@Override
	public void FragmentButtonClickTwoComplete(String theFragmentJson,String theId, View v) {

	}

	@Override
	public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v) {

	}

	@Override
	public void FragmentButtonClickFourComplete(String theFragmentJson,String theId, View v) {

	}

	/**
	 * Only the fifth fragment button acts; it saves exactly as the Done button does, and the other
	 * four callbacks do nothing.
	 */
	@Override
	public void FragmentButtonClickFiveComplete(String theFragmentJson,String theId, View v) {
		doneClicked();
	}
}
