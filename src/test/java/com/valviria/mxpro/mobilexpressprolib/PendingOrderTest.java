/*
 * Checks the pending order list, cancelling by swipe, and uploading through sign-in under
 * Robolectric. It runs against order files written into myDestZipPath and a lab server listening
 * on the port of the photodudeURL string, so the app's requests reach it. Each test starts from
 * two orders, A1001 without a lab order number and A1002 with LAB-77. Touches go through the
 * list's full dispatch, and the main looper is run by hand so the list lays out only where a check
 * needs it.
 */
package com.valviria.mxpro.mobilexpressprolib;

import static com.valviria.mxpro.mobilexpressprolib.MainLooper.idle;
import static com.valviria.mxpro.mobilexpressprolib.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import labserver.LabServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PendingOrderTest {
    private static final String EXTRA = "com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA";
    private Context context;
    private CommonUtils comUtils;
    private LabServerStandIn labServer;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        comUtils = new CommonUtils(context);
        // Empties the order folder first, so files from an earlier test do not show up as orders.
        CommonUtils.DeleteRecursiveFolder(new File(comUtils.myDestZipPath), true, false);
        writeOrder("A1001", "", "Harbor Photo");
        writeOrder("A1002", "LAB-77", "Hill Prints");
        labServer = LabServerStandIn.start(new URL(context.getString(R.string.photodudeURL)).getPort());
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test's server.
        labServer.stop();
    }

    @Test
    public void listShowsOneRowPerOrderAndStoreDetails() {
        ListView list = (ListView) startList().findViewById(R.id.listViewPendingOrder);
        // Three adapter items: a header and the two orders.
        assertEquals(3, list.getAdapter().getCount());
        HashSet<String> shown = new HashSet<String>();
        // Children 1 and 2 hold the orders; the test does not rely on their order, hence the set.
        for (int i = 1; i < 3; i++) {
            shown.add(cell(list.getChildAt(i), R.id.textViewPendingOrderItemNewListItemOrderNo).getText().toString());
        }
        // An order without a lab number shows its id; an order with a lab number shows that number
        // instead.
        assertEquals(new HashSet<String>(List.of("A1001", "LAB-77")), shown);

        // Tapping the store cell of an order opens a dialog with that order's store details.
        cell(row(list, "LAB-77"), R.id.textViewPendingOrderItemNewListItemStore).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hill Prints", ((TextView) dialog.findViewById(R.id.textViewStoreItemName)).getText().toString());
    }

    @Test
    public void swipeAndConfirmCancelsOrderOnServerAndDeletesFiles() throws Exception {
        ListView list = (ListView) startList().findViewById(R.id.listViewPendingOrder);
        View row = row(list, "A1001");
        // The touch starts just inside the date cell of A1001's row, halfway down the row.
        float x = cell(row, R.id.textViewPendingOrderItemNewListItemDate).getLeft() + 5;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, 0, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves 20 ms apart, each a fifteenth of the width further right, reach two thirds of
        // the width. The up at 0.7 of the width is past half the row, which dismisses.
        for (int i = 1; i <= 10; i++) {
            touch(list, down, i * 20, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 15f, y);
        }
        touch(list, down, 220, MotionEvent.ACTION_UP, x + list.getWidth() * 0.7f, y);
        // Runs the dismiss callback's work, which shows the confirmation dialog.
        idle();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to 1000 rounds of 10 ms for A1001's .complete file to go, running main-looper
        // tasks one at a time.
        for (int i = 0; i < 1000 && orderFile("A1001", ".complete").exists(); i++) {
            Thread.sleep(10);
            while (!main.isIdle() && orderFile("A1001", ".complete").exists()) {
                main.runOneTask();  // up to the task's end, before the frame that lays the list out
            }
        }
        LabServerStandIn.ReceivedOrder sent = labServer.getReceivedOrders().get(0);
        // The server received a Cancel status carrying the order's own store.
        assertEquals("Cancel", sent.orderStatus);
        assertEquals("Harbor Photo", sent.order.getJSONObject("Store").getString("StoreName"));
        // Both A1001 files are gone while A1002's stay.
        assertFalse(orderFile("A1001", ".zip").exists());
        assertTrue(orderFile("A1002", ".complete").exists());
        assertOnlyRowLeft(list, "LAB-77");
    }

    @Test
    public void nextOpensSignInWhichUploadsOnlyWithEmail() throws Exception {
        PendingOrderListActivity listActivity = startList();
        ListView list = (ListView) listActivity.findViewById(R.id.listViewPendingOrder);
        // The row's next button starts sign-in for a result naming the order.
        row(list, "A1001").findViewById(R.id.imageButtonPendingOrderItemNewListItemNext).performClick();
        Intent intent = shadowOf(listActivity).getNextStartedActivityForResult().intent;
        assertEquals("A1001", intent.getStringExtra("PendingOrderNumber"));

        PendingOrderSignInActivity signIn = Robolectric.buildActivity(PendingOrderSignInActivity.class, intent).setup().get();
        EditText email = (EditText) signIn.findViewById(R.id.editTextPendingOrderSignInEmail);
        // An email of only spaces sends nothing; the 200 ms sleep gives any upload time to run
        // before the checks.
        email.setText("   ");
        signIn.findViewById(R.id.buttonPendingOrderSignInUpload).performClick();
        Thread.sleep(200);
        idle();
        assertTrue(labServer.getReceivedOrders().isEmpty());
        assertTrue(orderFile("A1001", ".complete").exists());
        assertFalse(signIn.isFinishing());

        email.setText("ann@example.com");
        signIn.findViewById(R.id.buttonPendingOrderSignInUpload).performClick();
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The server got an Upload status with the typed email in its content, and both order
        // files are gone.
        LabServerStandIn.ReceivedOrder sent = labServer.getReceivedOrders().get(0);
        assertEquals("Upload", sent.orderStatus);
        assertEquals("ann@example.com", sent.content.getString("Email"));
        assertFalse(orderFile("A1001", ".complete").exists());
        assertFalse(orderFile("A1001", ".zip").exists());

        // Handing the sign-in result to the list removes the uploaded order's row.
        shadowOf(listActivity).receiveResult(intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        assertOnlyRowLeft(list, "LAB-77");
    }

    /**
     * Passes CommonUtils as a serializable extra together with empty app data, then runs posted
     * work so the rows are there.
     */
    private PendingOrderListActivity startList() {
        Intent intent = new Intent(context, PendingOrderListActivity.class)
                .putExtra(EXTRA, comUtils).putExtra("datajsonobjectString", "{}");
        PendingOrderListActivity activity = Robolectric.buildActivity(PendingOrderListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A scroll on the list before its next layout, then that layout; the header and one order row are left. */
    private static void assertOnlyRowLeft(ListView list, String orderNo) {
        // A 55-pixel downward drag in one 20 ms step; the one-second idle below then runs the
        // layout it causes.
        long down = SystemClock.uptimeMillis();
        touch(list, down, 0, MotionEvent.ACTION_DOWN, 5, 5);
        touch(list, down, 20, MotionEvent.ACTION_MOVE, 5, 60);
        touch(list, down, 40, MotionEvent.ACTION_UP, 5, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getChildCount());
        row(list, orderNo);
    }

    /**
     * Each order is a .complete JSON file with a store block, plus a small .zip beside it.
     */
    private void writeOrder(String orderId, String labOrderNumber, String storeName) throws Exception {
        JSONObject store = new JSONObject().put("StoreName", storeName).put("StoreAddress", "1 Main St")
                .put("City", "Springfield").put("Zip", "12345").put("State", "IL").put("Country", "US")
                .put("Telephone", "555-0100");
        JSONObject order = new JSONObject().put("LabOrderNumber", labOrderNumber)
                .put("OrderDate", "2024-03-05 10:00:00").put("LastStatusDate", "2024-03-05 10:00:00")
                .put("TotalOrderPrice", "12.50").put("Store", store);
        Files.write(orderFile(orderId, ".complete").toPath(), order.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(orderFile(orderId, ".zip").toPath(), new byte[]{'P', 'K', 5, 6});
    }

    private File orderFile(String orderId, String extension) {
        return new File(comUtils.myDestZipPath, orderId + extension);
    }

    private static TextView cell(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /** The visible row whose order-number cell shows text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (cell(list.getChildAt(i), R.id.textViewPendingOrderItemNewListItemOrderNo).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void touch(ListView list, long downTime, long offset, int action, float x, float y) {
        // Every event of one gesture shares downTime, and its event time is offset from it.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + offset, action, x, y, 0);
        // dispatchTouchEvent passes through the list's touch listener and interception, as a touch
        // on the screen would.
        list.dispatchTouchEvent(event);
        event.recycle();
    }
}
