/*
 * Drives the main flow through real activities under Robolectric. The splash screen hands over to
 * StandardMainActivity, whose list switches between products and chosen photos and which starts
 * the gallery and photo editor for results. Its button bar, built from JSON by ButtonsFragment,
 * opens settings and pending orders. Results are fed back with receiveResult, and settings are
 * checked through the company JSON they save.
 */
package com.valviria.mxpro.mobilexpressprolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valviria.mxpro.fotomagicoman.SplashScreen;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

	/**
	 * Two products. The second, PassPortSizeOptions, allows one photo and carries the size values
	 * that the edit intent shows later.
	 */
	private static final String APP_DATA = "{\"DisplayProducts\":[{\"ArrayName\":\"Prints\",\"DisplayName\":\"Photo Prints\",\"MaxSelection\":\"5\"},"
			+ "{\"ArrayName\":\"PassPortSizeOptions\",\"DisplayName\":\"Passport\",\"MaxSelection\":\"1\"}],\"Prints\":[{\"Id\":\"P4\",\"Width\":\"1800\"}],"
			+ "\"PassPortSizeOptions\":[{\"Id\":\"PP\",\"Size\":\"2x2\",\"DisplayName\":\"2 x 2\",\"Width\":\"600\",\"Height\":\"600\",\"MinWidth\":\"300\","
			+ "\"MinHeight\":\"300\",\"RatioWidth\":\"1\",\"RatioHeight\":\"1\"}]}";

	/**
	 * Hands the app data over through the appdata extra and runs the activity up to resumed and
	 * visible.
	 */
	private static StandardMainActivity startMain(String appData) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardMainActivity.class).putExtra("appdata", appData);
		return Robolectric.buildActivity(StandardMainActivity.class, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listViewStandardMain);
	}

	private static void assertListShows(Activity activity, String... rows) {
		assertEquals(rows.length, list(activity).getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], list(activity).getItemAtPosition(i));
		}
	}

	/**
	 * Clicks without a view, using the row index as both position and id.
	 */
	private static void tapRow(Activity activity, int row) {
		list(activity).performItemClick(null, row, row);
	}

	/**
	 * Children of the bar's parent layout by index; in the fragment checked below, child 0 is the
	 * caption TextView and the buttons follow from index 1.
	 */
	private static RelativeLayout barButton(Activity activity, int position) {
		return (RelativeLayout) ((LinearLayout) activity.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(position);
	}

	@Test
	public void splashMergesDemoCompanyAndOpensMainWithTheProducts() throws Exception {
		// Company JSON saved beforehand with an empty IdType and an extra key shows that the
		// splash merges its demo values in rather than replacing the file.
		CommonUtils.saveCompanyJsonFileToPreference(RuntimeEnvironment.getApplication(), "company.json", "{\"IdType\":\"\",\"Own\":\"kept\"}");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("1.0", ((TextView) splash.findViewById(com.valviria.mxpro.fotomagicoman.R.id.textViewSplashVersion)).getText().toString());

		Intent[] started = new Intent[1];
		// Polls until the splash's start arrives; the one-element array carries the intent out of
		// the lambda.
		MainLooper.waitFor(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
		Intent next = started[0];
		assertEquals(StandardMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		JSONObject company = CommonUtils.loadCompanyJsonFile(splash, "company.json");
		assertEquals("Demo", company.getString("IdType"));
		assertEquals("kept", company.getString("Own"));
		assertEquals("DEMO-LAB-0001", CommonUtils.QuuId);

		StandardMainActivity main = Robolectric.buildActivity(StandardMainActivity.class, next).setup().get();
		// The splash's own app data names the second product Passport Photos, unlike APP_DATA
		// here.
		assertListShows(main, "Photo Prints", "Passport Photos");

		// A failed load hands back an empty result: only its alert shows, and no main screen starts.
		Method loaded = SplashScreen.LongRunningSplash.class.getDeclaredMethod("onPostExecute", String.class);
		// Calls onPostExecute by reflection on a new LongRunningSplash bound to the same splash.
		loaded.setAccessible(true);
		loaded.invoke(splash.new LongRunningSplash(splash), "");
		// Runs what the call posted, up to one second ahead on the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("2001"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void mainWithoutAppDataFinishes() {
		StandardMainActivity main = startMain("");
		assertTrue(main.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("app data"));
	}

	@Test
	public void productPhotosAndEditsLeadToTheirScreens() throws Exception {
		StandardMainActivity main = startMain(APP_DATA);
		// Row 1 is the passport product: its MaxSelection of 1 comes through as maxSelection, and
		// the row index as Position.
		tapRow(main, 1);
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PhotoGallery.class.getName(), gallery.getComponent().getClassName());
		assertTrue(gallery.getBooleanExtra("showCheckBox", false));
		assertEquals(1, gallery.getIntExtra("maxSelection", 0));
		assertEquals(1, gallery.getIntExtra("Position", -1));

		ImageDataListInfo chosen = (ImageDataListInfo) gallery.getSerializableExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
		// Paths are separated by pipes, and the trailing pipe adds no empty third row.
		chosen.setImageList("/p/a.jpg|/p/b.jpg|");
		// receiveResult runs onActivityResult, which swaps the product list for the chosen photos.
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", chosen));
		assertListShows(main, "/p/a.jpg", "/p/b.jpg");

		// Row 1 is now /p/b.jpg, and the edit intent carries the size limits of the product chosen
		// earlier.
		tapRow(main, 1);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPrintEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("/p/b.jpg", edit.getStringExtra("textViewPhotoprintItemPath"));
		assertEquals(1, edit.getIntExtra("intPhotoprintIndex", -1));
		assertEquals("PP", edit.getStringExtra("textPhotoprintItemSizeId"));
		assertEquals("300", edit.getStringExtra("printMinHeight"));
		assertEquals("1", edit.getStringExtra("printRatioWidth"));
		assertNotNull(edit.getSerializableExtra("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA"));

		// An empty myLastError lets the edited path replace the row at intPhotoprintIndex.
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("myLastError", "")
				.putExtra("textPhotoprintItemPathEdited", "/p/edited.jpg").putExtra("intPhotoprintIndex", 1));
		assertListShows(main, "/p/a.jpg", "/p/edited.jpg");

		// A non-empty myLastError leaves the list as it was, even with another index, and its text
		// becomes the alert message unchanged.
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("myLastError", "2102 - Error : too small")
				.putExtra("textPhotoprintItemPathEdited", "").putExtra("intPhotoprintIndex", 0));
		assertListShows(main, "/p/a.jpg", "/p/edited.jpg");
		assertEquals("2102 - Error : too small", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Back on the photo list returns to the products instead of finishing the activity.
		main.onBackPressed();
		assertListShows(main, "Photo Prints", "Passport");
		assertTrue(!main.isFinishing());
	}

	@Test
	public void buttonBarShowsHidesAndDispatchesByItsJson() throws Exception {
		StandardMainActivity main = startMain(APP_DATA);
		// In the main screen's own bar, button 1 is titled Orders and button 3 is hidden.
		assertEquals("Orders", ((TextView) barButton(main, 1).getChildAt(0)).getText().toString());
		assertEquals(View.GONE, barButton(main, 3).getVisibility());

		barButton(main, 2).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(APP_DATA, settings.getStringExtra("datajsonobjectString"));

		ButtonsFragment bf = new ButtonsFragment();
		Bundle arguments = new Bundle();
		// Four buttons: a visible one with Id Go and a symbol, an invisible one, an empty object,
		// and a visible one with a title and an image name.
		arguments.putString("fragmentString", "{\"ShowTextView\":\"true\",\"TextViewString\":\"Pick\",\"BarButtonInitJsonArray\":["
				+ "{\"Id\":\"Go\",\"VisibleState\":\"visible\",\"ButtonSymbol\":\">\"},{\"VisibleState\":\"invisible\"},{},"
				+ "{\"VisibleState\":\"visible\",\"ButtonTitle\":\"Pic\",\"ButtonImage\":\"damaged_image\"}]}");
		bf.setArguments(arguments);
		// A main screen created from a saved state adds no bar of its own: the test's bar is its first.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardMainActivity.class).putExtra("appdata", APP_DATA);
		main = Robolectric.buildActivity(StandardMainActivity.class, intent).create(new Bundle()).start().resume().visible().get();
		// commitNow adds the fragment at once, so its views exist for the checks below.
		main.getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, bf).commitNow();

		TextView caption = (TextView) ((LinearLayout) main.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(0);
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals("Pick", caption.getText().toString());
		// A button with no title hides its title view, child 0, while child 2 shows the symbol.
		assertEquals(View.GONE, barButton(main, 1).getChildAt(0).getVisibility());
		assertEquals(">", ((TextView) barButton(main, 1).getChildAt(2)).getText().toString());
		// invisible keeps the button's space; the empty object gives GONE.
		assertEquals(View.INVISIBLE, barButton(main, 2).getVisibility());
		assertEquals(View.GONE, barButton(main, 3).getVisibility());
		// The fourth button shows its image view, child 1, with an image name of damaged_image,
		// and hides its symbol view.
		assertEquals(View.VISIBLE, ((ImageView) barButton(main, 4).getChildAt(1)).getVisibility());
		assertEquals(View.GONE, barButton(main, 4).getChildAt(2).getVisibility());

		// The Go button starts the pending order list and hands over a CommonUtils extra.
		barButton(main, 1).performClick();
		Intent orders = shadowOf(main).getNextStartedActivity();
		assertEquals(PendingOrderListActivity.class.getName(), orders.getComponent().getClassName());
		assertNotNull(orders.getSerializableExtra("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA"));
	}

	/**
	 * Index 1 of the two spinners is Front Camera and PDF, as the saved JSON below shows.
	 */
	private static SettingsActivity startSettings() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("datajsonobjectString", APP_DATA);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((Spinner) settings.findViewById(R.id.spinnerCameraTypeSettings)).setSelection(1);
		((Spinner) settings.findViewById(R.id.spinnerSaveFormatSettings)).setSelection(1);
		return settings;
	}

	private static void assertSettingsResult(SettingsActivity settings, boolean changed) {
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(changed, shadowOf(settings).getResultIntent().getBooleanExtra("settingChanged", !changed));
	}

	@Test
	public void settingsDoneSavesTheChoicesAndBackDoesNot() throws Exception {
		SettingsActivity settings = startSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayoutSaveFormatSettings).getVisibility());
		settings.findViewById(R.id.buttonDoneSettings).performClick();
		assertSettingsResult(settings, true);
		JSONObject company = CommonUtils.loadCompanyJsonFile(settings, "company.json");
		assertEquals("Front Camera", company.getString("CameraType"));
		assertEquals("PDF", company.getString("SaveFormat"));

		// Emptying the company JSON between runs keeps earlier saved values from passing the next
		// check.
		CommonUtils.saveCompanyJsonFileToPreference(settings, "company.json", "{}");
		settings = startSettings();
		// Bar button 5 saves the choices as Done does and reports a change.
		barButton(settings, 5).performClick();
		assertSettingsResult(settings, true);
		assertEquals("PDF", CommonUtils.loadCompanyJsonFile(settings, "company.json").getString("SaveFormat"));

		CommonUtils.saveCompanyJsonFileToPreference(settings, "company.json", "{}");
		settings = startSettings();
		// Back still returns RESULT_OK, but with settingChanged false, and it saves no camera
		// type.
		settings.findViewById(R.id.buttonBackSetting).performClick();
		assertSettingsResult(settings, false);
		assertNull(CommonUtils.loadCompanyJsonFile(settings, "company.json").optString("CameraType", null));
	}
}
