/*
 * Two list modes share one adapter, chosen only by whether myPhotoPaths is empty: showList
 * rebuilds the rows from it, and the item click and back key use the same test, so a row position
 * is a product index in one mode and a photo index in the other. openPhotoGallery records
 * mySelectedProduct, which openPhotoPrintEdit later uses to find the size options.
 * onActivityResult refills or patches myPhotoPaths from each screen's reply and calls showList
 * again. onCreate loads the app data before building the list, since showList and every launch
 * read myDisplayProducts.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen. It lists the products of the app data; a product opens PhotoGallery, the chosen
 * photos are listed in its place, and a photo opens PhotoPrintEdit. The button bar opens the
 * pending orders and the settings.
 */
public class StandardMainActivity extends ActionBarActivity
implements ButtonsFragment.FragmentButtonClickHandler {

	/**
	 * Request codes that onActivityResult uses to tell the two child screens' replies apart.
	 */
	private static final int REQUEST_PHOTO_GALLERY = 1;
	private static final int REQUEST_PHOTO_PRINT_EDIT = 2;
	/**
	 * The key CommonUtils travels under; PendingOrderSignInActivity reads it back with the same
	 * string.
	 */
	private static final String COMMONUTILS_EXTRA = "com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA";
	/**
	 * Key for the ImageDataListInfo sent empty to PhotoGallery and read back from its reply.
	 */
	private static final String IMAGEDATA_LIST_INFO_EXTRA = "com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA";

	// PhotoPrintEdit's extra and the size option's key it is read from.
	private static final String[][] PRINT_SIZE_EXTRAS = {
		{"textPhotoprintItemSizeId", "Id"}, {"textPhotoprintItemSize", "Size"},
		{"textPhotoprintItemDisplayName", "DisplayName"}, {"printWidth", "Width"}, {"printHeight", "Height"},
		{"printMinWidth", "MinWidth"}, {"printMinHeight", "MinHeight"},
		{"printRatioWidth", "RatioWidth"}, {"printRatioHeight", "RatioHeight"}};

	/**
	 * Kept as text so it can be passed unchanged to the pending orders and settings screens.
	 */
	private String myAppDataString;
	private JSONObject myAppDataJSONObject;
	private JSONArray myDisplayProducts;
	private CommonUtils comUtils;
	private ArrayAdapter<String> myListAdapter;

	// The product whose photos are chosen, and its photos; while there are none the products are listed.
	private int mySelectedProduct = 0;
	private ArrayList<String> myPhotoPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_standard_main);
		// Must run before the bar height is read below, because it sets cuBottomViewHeight: on a
		// 1920 by 1080 display the bar is 1920 / 10 = 192 pixels high.
		CommonUtils.setLandscapeViewValue(this);

		FrameLayout frameLayoutContainer = (FrameLayout)findViewById(R.id.frameLayoutContainer);
		ViewGroup.LayoutParams frameLayoutParams = frameLayoutContainer.getLayoutParams();
		frameLayoutParams.height = CommonUtils.cuBottomViewHeight;
		frameLayoutContainer.setLayoutParams(frameLayoutParams);

		// The splash passes "" when the app data could not be built.
		myAppDataString = getIntent().getStringExtra("appdata");
		// A null or empty string, invalid JSON or a missing DisplayProducts array all end the
		// screen here, before comUtils and the list exist.
		try {
			myAppDataJSONObject = new JSONObject(myAppDataString);
			myDisplayProducts = myAppDataJSONObject.getJSONArray("DisplayProducts");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error : The app data could not be loaded. Could not continue.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Creating it makes the PendingOrders and Aviary folders under AppFolderName when they are
		// absent.
		comUtils = new CommonUtils(this);

		ListView listView = (ListView) findViewById(R.id.listViewStandardMain);
		myListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(myListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same emptiness test as showList, so position matches the rows shown.
				if (myPhotoPaths.isEmpty()) {
					openPhotoGallery(position);
				} else {
					openPhotoPrintEdit(position);
				}
			}
		});
		showList();

		// On recreation the fragment manager restores the bar fragment, so it is added only on a
		// first start and never twice.
		if (savedInstanceState == null) {
			ButtonsFragment bf = new ButtonsFragment();
			Bundle fragmentBundle = new Bundle();
			fragmentBundle.putString("fragmentString", CommonUtils.readFileFromAssets("StandardMainFragmentJson.json", this));
			bf.setArguments(fragmentBundle);
			getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, bf).commit();
		}

		setOrientation();
	}

	void setOrientation() {
		// Screens smaller than large are held in portrait; larger ones keep the default
		// orientation.
		if (!CommonUtils.MyIsLandscapeMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Lists the chosen photos, or the products' display names while there are none.
	 */
	void showList() {
		myListAdapter.clear();
		if (myPhotoPaths.isEmpty()) {
			for (int i = 0; i < myDisplayProducts.length(); i++) {
				myListAdapter.add(CommonUtils.getStringFromJson(myDisplayProducts.optJSONObject(i), "DisplayName", ""));
			}
		} else {
			myListAdapter.addAll(myPhotoPaths);
		}
	}

	void openPhotoGallery(int theProductPosition) {
		mySelectedProduct = theProductPosition;
		JSONObject product = myDisplayProducts.optJSONObject(theProductPosition);

		Intent intent = new Intent(this, PhotoGallery.class);
		intent.putExtra("showCheckBox", true);
		// A product without MaxSelection sends 0.
		intent.putExtra("maxSelection", Integer.parseInt(CommonUtils.getStringFromJson(product, "MaxSelection", "0")));
		intent.putExtra("Position", theProductPosition);
		intent.putExtra(IMAGEDATA_LIST_INFO_EXTRA, new ImageDataListInfo());
		startActivityForResult(intent, REQUEST_PHOTO_GALLERY);
	}

	/**
	 * Opens the photo at thePhotoPosition in PhotoPrintEdit with the first size option of its product.
	 */
	void openPhotoPrintEdit(int thePhotoPosition) {
		JSONObject product = myDisplayProducts.optJSONObject(mySelectedProduct);
		// ArrayName names the app data array holding this product's size options; only its first
		// entry is used.
		JSONArray sizeOptions = myAppDataJSONObject.optJSONArray(CommonUtils.getStringFromJson(product, "ArrayName", ""));
		JSONObject sizeOption = sizeOptions.optJSONObject(0);

		Intent intent = new Intent(this, PhotoPrintEdit.class);
		intent.putExtra(COMMONUTILS_EXTRA, comUtils);
		// Size Id joined to the photo's position, e.g. Id A and position 2 give A_2.
		intent.putExtra("PhotoPrintId", CommonUtils.getStringFromJson(sizeOption, "Id", "") + "_" + thePhotoPosition);
		// Copies each size field into the extra PhotoPrintEdit reads it from, as "" when the
		// option lacks that key.
		for (String[] extra : PRINT_SIZE_EXTRAS) {
			intent.putExtra(extra[0], CommonUtils.getStringFromJson(sizeOption, extra[1], ""));
		}
		intent.putExtra("textViewPhotoprintItemPath", myPhotoPaths.get(thePhotoPosition));
		// Comes back in the reply so the edited photo replaces the right row.
		intent.putExtra("intPhotoprintIndex", thePhotoPosition);
		startActivityForResult(intent, REQUEST_PHOTO_PRINT_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty reply changes nothing, so the current list stays.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		if (requestCode == REQUEST_PHOTO_GALLERY) {
			ImageDataListInfo imageDataListInfo = (ImageDataListInfo) data.getSerializableExtra(IMAGEDATA_LIST_INFO_EXTRA);
			myPhotoPaths.clear();
			// Splits on a literal bar and drops empty pieces: "a.jpg|b.jpg|" gives two photos, and
			// an empty list leaves myPhotoPaths empty so the products show again.
			for (String path : imageDataListInfo.getImageList().split("\\|")) {
				if (!path.isEmpty()) {
					myPhotoPaths.add(path);
				}
			}
			showList();
		} else if (requestCode == REQUEST_PHOTO_PRINT_EDIT) {
			String lastError = data.getStringExtra("myLastError");
			String editedPath = data.getStringExtra("textPhotoprintItemPathEdited");
			// An error wins over an edited path; finish is false, so OK only closes the dialog and
			// this screen stays.
			if (lastError != null && !lastError.isEmpty()) {
				CommonUtils.showAlertDialogWithFinishActivity(this, lastError, "Photo Print", false, Activity.RESULT_OK, null);
			} else if (editedPath != null && !editedPath.isEmpty()) {
				// Replaces the photo at the returned index, 0 when the reply lacks it.
				myPhotoPaths.set(data.getIntExtra("intPhotoprintIndex", 0), editedPath);
				showList();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the photos returns to the products.
		if (!myPhotoPaths.isEmpty()) {
			// Clearing the photos switches the list back to products without leaving the screen.
			myPhotoPaths.clear();
			showList();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each screen opened this way gets the full app data text and the shared CommonUtils; no
	 * result is awaited.
	 */
	void startWithAppData(Class<?> theActivityClass) {
		Intent intent = new Intent(this, theActivityClass);
		intent.putExtra("datajsonobjectString", myAppDataString);
		intent.putExtra(COMMONUTILS_EXTRA, comUtils);
		startActivity(intent);
	}

	/**
	 * Bar button one opens the pending orders.
	 */
	@Override
	public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v) {
		startWithAppData(PendingOrderListActivity.class);
	}

	/**
	 * Bar button two opens the settings.
	 */
	@Override
	public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v) {
		startWithAppData(SettingsActivity.class);
	}

	@Override
	public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v) {

	}

	@Override
	public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v) {

	}

	@Override
	public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v) {

	}
}
