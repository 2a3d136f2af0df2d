/*
 * Exercises CommonUtils against files in its own folders under Robolectric. It covers print copies
 * cropped and scaled to a 6:4 ratio, EXIF-driven rotation, pending orders read from .complete
 * files, UTF-8 hex strings, and company JSON saved and loaded by name. Test photos are blank JPEGs
 * written by jpeg, and printCopy reports a copy's size by decoding only its bounds.
 */
package com.valviria.mxpro.mobilexpressprolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final CommonUtils comUtils = new CommonUtils(context);

	private String jpeg(String name, int width, int height) throws Exception {
		File file = new File(comUtils.myValviRiaAviaryPath, name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}

	/** The size of the print copy of a photo for a 6x4 print of 1800x1200 at most and 600x400 at least. */
	private String printCopy(String source, int cropX, int cropY, int cropW, int cropH) {
		String out = comUtils.myValviRiaAviaryPath + "/out.jpg";
		// The arguments are the minimum size, the maximum size, the ratio, the crop rectangle and
		// the output path; a refused photo yields null.
		File copy = comUtils.getCorrectResolutionImageFile(context, source, 600, 400, 1800, 1200, 6, 4, cropX, cropY, cropW, cropH, out);
		if (copy == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copy.getPath(), bounds);
		return bounds.outWidth + "x" + bounds.outHeight;
	}

	@Test
	public void printCopyCropsToTheRatioScalesDownAndRefusesSmallPhotos() throws Exception {
		// 2000x1000 is wider than 3:2, so its height of 1000 sets the crop to 1000 times 6/4,
		// which is 1500 wide and within the maximum.
		assertEquals("1500x1000", printCopy(jpeg("wide.jpg", 2000, 1000), 0, 0, 0, 0));
		// A tall photo gets the ratio turned round, giving 1000x1500 rather than a landscape crop.
		assertEquals("1000x1500", printCopy(jpeg("tall.jpg", 1000, 2000), 0, 0, 0, 0));
		assertEquals("1800x1200", printCopy(jpeg("big.jpg", 4800, 3200), 0, 0, 0, 0));
		// A 900x600 crop rectangle is kept as given and, being inside the limits, is not scaled.
		// The zero rectangle in the other calls leaves the ratio crop to pick the area.
		assertEquals("900x600", printCopy(jpeg("crop.jpg", 2400, 1600), 100, 200, 900, 600));
		// 500x400 falls short of the 600x400 minimum, so no copy is made; a missing source also
		// gives null rather than an exception.
		assertNull(printCopy(jpeg("small.jpg", 500, 400), 0, 0, 0, 0));
		assertNull(printCopy(comUtils.myValviRiaAviaryPath + "/missing.jpg", 0, 0, 0, 0));

		// A 400x600 photo passes a 600x400 minimum, so orientation does not count; one pixel short
		// fails.
		assertTrue(comUtils.isMinValidQualityPhoto(600, 400, jpeg("turned.jpg", 400, 600)));
		assertFalse(comUtils.isMinValidQualityPhoto(600, 400, jpeg("low.jpg", 599, 400)));
	}

	@Test
	public void rotateJpegBitmapTurnsOnlyTurnedPhotosUpright() throws Exception {
		String turned = jpeg("turned.jpg", 300, 200);
		ExifInterface exif = new ExifInterface(turned);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		String upright = jpeg("upright.jpg", 300, 200);

		// The turned file comes out 200 wide, while the upright file keeps its width of 300.
		CommonUtils.rotateJpegBitmap(turned, null);
		CommonUtils.rotateJpegBitmap(upright, null);
		assertEquals(200, BitmapFactory.decodeFile(turned).getWidth());
		// Afterwards the orientation tag reads normal, matching the turned pixels.
		assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(turned).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		assertEquals(300, BitmapFactory.decodeFile(upright).getWidth());
	}

	private void writeOrder(String name, String text) throws Exception {
		Files.write(new File(comUtils.myDestZipPath, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pendingOrdersAreReadFromCompleteFilesLeavingBadOnesOut() throws Exception {
		// A1 has both a .complete and a .zip file. B2 has only a .complete file whose text is not
		// JSON, and it is left out of the list.
		writeOrder("A1.complete", "{\"LabOrderNumber\":\"L-7\",\"OrderDate\":\"2026-03-05 10:20:30\",\"TotalOrderPrice\":\"120.00\","
				+ "\"Store\":{\"StoreName\":\"Main St\",\"City\":\"Pune\"}}");
		writeOrder("A1.zip", "zip");
		writeOrder("B2.complete", "not json");

		ArrayList<CommonUtils.OrderItemforStatus> orders = comUtils.getPendingOrderItemforStatusArrayList();
		assertEquals(1, orders.size());
		CommonUtils.OrderItemforStatus order = orders.get(0);
		assertEquals("A1", order.OrderId);
		assertEquals("L-7", order.LabOrderNumber);
		assertEquals("120.00", order.TotalOrderPrice);
		// Date.getYear counts years from 1900.
		assertEquals(2026 - 1900, order.OrderDate.getYear());
		// Fields missing from the JSON come back as null for dates and as empty strings for store
		// text.
		assertNull(order.LastStatusDate);
		assertEquals("Main St", order.Store.StoreName);
		assertEquals("Pune", order.Store.City);
		assertEquals("", order.Store.Telephone);
	}

	@Test
	public void hexStringHasTwoDigitsPerUtf8Byte() {
		// é takes two bytes in UTF-8, so the three characters give four bytes and eight hex
		// digits.
		assertEquals("7bc3a97d", CommonUtils.stringToHexString("{\u00e9}"));
		assertEquals("", CommonUtils.stringToHexString(""));
	}

	@Test
	public void companySettingsRoundTripAndRefuseWhatIsNotJson() throws Exception {
		// Nothing has been saved under this name yet, so loading gives null.
		assertNull(CommonUtils.loadCompanyJsonFile(context, "company.json"));
		assertTrue(CommonUtils.saveCompanyJsonFileToPreference(context, "company.json", "{\"IdType\":\"Demo\"}"));
		JSONObject company = CommonUtils.loadCompanyJsonFile(context, "company.json");
		assertEquals("Demo", CommonUtils.getStringFromJson(company, "IdType", ""));
		assertEquals("none", CommonUtils.getStringFromJson(company, "Missing", "none"));

		// After text that is not JSON is saved, loading gives null instead of the earlier
		// settings.
		CommonUtils.saveCompanyJsonFileToPreference(context, "company.json", "broken");
		assertNull(CommonUtils.loadCompanyJsonFile(context, "company.json"));
	}
}
