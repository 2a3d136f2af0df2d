/*
 * Shows a splash image with the app version, sets shared CommonUtils values, then builds the app
 * data in a background task. The task makes sure a company file exists, filling it from a demo
 * asset when it is absent or lacks IdType. It then parses the profile and config assets and copies
 * the configured product arrays, product options and currency code into the profile object. On
 * success the profile JSON string goes to StandardMainActivity as the "appdata" extra after a
 * short delay; an empty string instead shows an error alert that closes this activity.
 */
package com.valviria.mxpro.fotomagicoman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.valviria.mxpro.mobilexpressprolib.CommonUtils;
import com.valviria.mxpro.mobilexpressprolib.StandardMainActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

	// Splash screen timer
	private static int SPLASH_TIME_OUT = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
        ImageView imageViewSplashScreen = (ImageView) findViewById(R.id.imageViewSplashScreen);
        
        
        TextView textViewSplashVersion = (TextView) findViewById(R.id.textViewSplashVersion);
        
		// The orientation is kept in a shared static field; onConfigurationChanged below updates
		// it on later changes.
		CommonUtils.Orientation = this.getResources().getConfiguration().orientation;
		
		imageViewSplashScreen.setImageResource(R.drawable.mobile_xpress_pro_splash);
		
		CommonUtils.AppFolderName = "dgfotomagicoman";
		CommonUtils.AppName = "ADRMXPRO";
		CommonUtils.AdobeClientId = "YOUR_ADOBE_CLIENT_ID";
		CommonUtils.AdobeSecretKey = "YOUR_ADOBE_SECRET_KEY";
		
		// If the package lookup fails, version stays empty and the version label shows nothing.
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		textViewSplashVersion.setText(version);
		
		// The task runs doInBackground off the UI thread and delivers its string to onPostExecute
		// on the UI thread.
		new LongRunningSplash(SplashScreen.this).execute();
	}

	public class LongRunningSplash extends AsyncTask<String, String, String> {
		
		private String myAppFolderPath;
        private int myVersionCode;

		protected Context ctx;
		
		public LongRunningSplash(Context ctx) {
		    this.ctx = ctx;
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
		protected String doInBackground(String... arg) {
			
			// Stays empty on every failure path, including a caught JSONException; onPostExecute
			// treats empty as the error signal.
			String appDataString = "";
			String profileString = CommonUtils.readFileFromAssets("AppData/Profile.json", SplashScreen.this);
			String configString = CommonUtils.readFileFromAssets("AppData/Config.json", SplashScreen.this); 
			
			
			try 
			{
				// load the company file, filling it with demo data when it is missing or incomplete
				JSONObject companyJSONObject = CommonUtils.loadCompanyJsonFile(SplashScreen.this, "company.json");
				// Demo data is merged when there is no company object or its IdType is missing or
				// empty.
				boolean addDummyData = false;
				if(companyJSONObject == null)
				{
					companyJSONObject = new JSONObject();
					addDummyData = true;
				}
				else
				{
					String idType = CommonUtils.getStringFromJson(companyJSONObject, "IdType","");
					if(idType.isEmpty())
					{
						addDummyData = true;
					}
				}
				
				if(addDummyData)
				{
					String dummyJsonString = CommonUtils.readFileFromAssets("ICX-Demo/brand_prix_company.json",SplashScreen.this);
					JSONObject dummyJsonObject = new JSONObject(dummyJsonString);
					
					// Every top-level key of the demo object is put into the company object,
					// replacing same-named keys. For example, {"Name":"X"} merged with
					// {"Name":"Demo","IdType":"A"} becomes {"Name":"Demo","IdType":"A"}.
					Iterator<String> it = dummyJsonObject.keys();
					while (it.hasNext()) 
					{
						String tmp_key = it.next();
						companyJSONObject.put(tmp_key, dummyJsonObject.get(tmp_key));
					}
					
					// If saving fails, the empty return makes onPostExecute show the error alert.
					boolean result = CommonUtils.saveCompanyJsonFileToPreference(SplashScreen.this, "company.json", companyJSONObject.toString());
					if(!result)
					{
						return "";
					}
				}
				
				// Malformed profile or config text throws JSONException, which is caught below and
				// leaves the result empty.
				JSONObject profileJsonObject =  new JSONObject(profileString);
				JSONObject configJsonObject = new JSONObject(configString);
				
				// QuuId becomes empty when the profile has no LabID.
				CommonUtils.QuuId = CommonUtils.getStringFromJson(profileJsonObject, "LabID", "");
				
				JSONArray displayProductArrayInConfig = configJsonObject.getJSONArray("DisplayProducts");
				JSONArray getProductArray;
				JSONArray displayProductArray = new JSONArray();
				
				//copy each named product array from the config into profileJsonObject so that we also have respective products array
				for(int i=0;i < displayProductArrayInConfig.length(); i++)
				{
					// Each DisplayProducts entry must be an object. Entries with an empty or
					// missing ArrayName are dropped, and a named array missing from the config
					// throws, which aborts the whole load. For example,
					// [{"ArrayName":"Prints"},{"ArrayName":""}] copies only "Prints" and keeps one
					// entry.
					JSONObject arrayNameObject = displayProductArrayInConfig.getJSONObject(i);
					
					String arrayName = CommonUtils.getStringFromJson(arrayNameObject, "ArrayName", "");
					if(!arrayName.isEmpty())
					{
						 getProductArray = configJsonObject.getJSONArray(arrayName);
						
						//this array contains the array items which is present in config.json file
						profileJsonObject.put(arrayName, getProductArray); //getProductArray contains data from main array
						
						displayProductArray.put(arrayNameObject); // this contains the entries of all products that have an array name
					}
				}
				
				// This key is required even when no display product survives; if it is missing,
				// the lookup throws before the count check.
				JSONArray supportedProductOptionArray = configJsonObject.getJSONArray("SupportedProductsOptions");
				
				// At least one named product is needed; otherwise the empty string is returned.
				if(displayProductArray.length()>0)
				{
					profileJsonObject.put("DisplayProducts", displayProductArray);
					profileJsonObject.put("SupportedProductsOptions", supportedProductOptionArray);
					
					// The currency falls back to "INR" when the config has none.
					String currencyCode = CommonUtils.getStringFromJson(configJsonObject, "CurrencyCode", "INR"); 
					profileJsonObject.put("CurrencyCode",currencyCode);
				}
				else
				{
					return appDataString;
				}
				
				appDataString = profileJsonObject.toString();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			return appDataString;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final String results) 
		{
			// An empty result means one of the failure cases in doInBackground occurred. Only the
			// alert is shown then; its OK closes this activity.
			if(results.isEmpty())
			{
				CommonUtils.showAlertDialogWithFinishActivity
				(
						SplashScreen.this,
						"2001 - Error : Unable to load profile file, please try again after reinstalling app.",
						"Mobile Xpress",
						true,
						-5, null);
				return;
			}
			
			// The Handler posts to the UI thread, so the launch happens SPLASH_TIME_OUT (200) ms
			// later. Calling finish removes the splash screen from the back stack.
			new Handler().postDelayed(new Runnable() 
			{

				public void run() 
				{
					 Intent i = new Intent(SplashScreen.this,StandardMainActivity.class);
					 i.putExtra("appdata", results);
					 startActivity(i);

					// close this activity
					finish();
				}
			}, SPLASH_TIME_OUT);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Android calls this only for changes the activity is declared to handle; in other cases
		// the activity is recreated and onCreate sets the value again.
		CommonUtils.Orientation = newConfig.orientation;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
