/*
 * Lists the orders that are still waiting for upload under a header row, and lets the user open an
 * order in PendingOrderSignInActivity, view its store details, or swipe it away to cancel it.
 * onCreate reads a serialized CommonUtils helper and a JSON string from the intent extras, loads
 * the pending orders from the helper and binds PendingOrderListItAdapter, whose rows are shifted
 * by one because row 0 is the header. A confirmed swipe starts a CancelPendingOrderTask, which
 * posts a cancel message built by getPhotoPrintOrderDetails from the order's ".complete" file. The
 * task then deletes that order's zip and ".complete" files and removes its entry. setOrientation
 * recomputes the column widths in myLayoutColumnWidthArray on creation and on each configuration
 * change, and the adapter applies them every time it binds a row.
 */
package com.valviria.mxpro.mobilexpressprolib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingOrderListActivity extends ActionBarActivity {


    /**
     * Helper taken from the intent extras. It supplies the pending order list, file reading, the
     * zip folder path and file deletion, and it is passed on unchanged to the sign-in activity.
     */
    private CommonUtils comUtils;
    /**
     * Parsed from the "datajsonobjectString" extra. It gains the "MyPendingOrderTitle" key and is
     * forwarded as a string to the sign-in activity.
     */
    private JSONObject datajsonobject;
    private ListView myListViewPendingOrder;
    /**
     * Entry i of this list is drawn at list row i + 1. The list is reassigned when the sign-in
     * activity returns and shrinks as cancel tasks finish.
     */
    private ArrayList<CommonUtils.OrderItemforStatus> myPendingOrderArrayList;

    /**
     * Relative weights of the date, order number, amount and store columns. They sum to 65, while
     * the divisor in myLayoutColumnWidthRatioTotal is 75, so the four columns together take 65/75
     * of the row width.
     */
    private int[] myLayoutColumnWidthRatioBase = {10, 30, 15, 10};
    /**
     * Pixel widths that setOrientation derives from the weights; the adapter reads them when it
     * binds each row.
     */
    private int[] myLayoutColumnWidthArray = {10, 30, 15, 10};
    private int myLayoutColumnWidthRatioTotal = 75;
    /**
     * Made visible when a cancel task starts and hidden when it finishes.
     */
    private ProgressBar myProgressBarPendingOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_order_list);
        CommonUtils.setLandscapeViewValue(this);
        Button buttonPendingOrderBack;
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because the bundle is dereferenced here without
        // a check.
        comUtils = (CommonUtils) extras.getSerializable("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA");
        String datajsonobjectString = extras.getString("datajsonobjectString");
        // If the JSON extra cannot be parsed, a toast is shown and onCreate returns early, so no
        // list wiring or adapter is set up.
        try {
            datajsonobject = new JSONObject(datajsonobjectString);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(PendingOrderListActivity.this,
                    "1801 - Error : The Product JSON Object creation error. Could not continue.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        myProgressBarPendingOrderList = (ProgressBar) findViewById(R.id.progressBarPendingOrderList);

        buttonPendingOrderBack = (Button) findViewById(R.id.buttonPendingOrderBack);
        buttonPendingOrderBack.setText(getResources().getString(R.string.commontuils_back_title));
        // The on-screen back button and the system back key both run pendingOrderBackPressed
        // before the activity closes.
        buttonPendingOrderBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingOrderBackPressed();
                finish();
            }
        });


        myPendingOrderArrayList = comUtils.getPendingOrderItemforStatusArrayList ();

        // With no pending orders, the method stops here before the title, swipe listener and
        // adapter are set.
        if (myPendingOrderArrayList.size() <= 0) {
            Toast.makeText(PendingOrderListActivity.this, "1802 - Error : There are no more pending orders for upload. Could not continue.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String myPendingOrdersTitle = "My Pending\nOrders";
        // The title is also stored in the shared JSON, so it reaches the sign-in screen inside
        // datajsonobject.
        CommonUtils.putStringToJson(datajsonobject, "MyPendingOrderTitle", myPendingOrdersTitle);

        TextView textViewMyTitleHeader =
                (TextView)findViewById(R.id.textViewPendingOrderNameHeader);
        textViewMyTitleHeader.setText(myPendingOrdersTitle);

        myListViewPendingOrder = (ListView) findViewById(R.id.listViewPendingOrder);

        // Swiping a row away asks to delete that pending order.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        myListViewPendingOrder,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // The header row cannot be removed.
                                return position > 0;
                            }

                            @Override
                            public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
                                // The confirmation dialog is not cancelable, so the user must
                                // choose yes or no. Choosing no leaves the list untouched.
                                new AlertDialog.Builder(PendingOrderListActivity.this,
                                        CommonUtils.ALERT_DAILOG_THEME)
                                        .setTitle("Confirm Delete...")
                                        .setMessage(
                                            "1803 : Are you sure you want to delete this Pending Order?")
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dismissed positions are list rows, so row p
                                                // maps to entry p - 1 because of the header; a swipe
                                                // on row 3 cancels entry 2. Each position starts its
                                                // own task, and the order id doubles as the base
                                                // name of the order's files.
                                                for (int position : reverseSortedPositions) {

                                                    String FilePathName = myPendingOrderArrayList.get(position-1).OrderId;
                                                    dialog.cancel();
                                                    CancelPendingOrderTask cancelPendingOrderTask;
                                                    try {
                                                        cancelPendingOrderTask = new
                                                                CancelPendingOrderTask(
                                                                        PendingOrderListActivity.this,
                                                                        myPendingOrderArrayList.get(position-1).OrderId,
                                                                        FilePathName, position);
                                                        // The entry stays in the list until the task's
                                                        // onPostExecute removes it, so the row is still
                                                        // shown while the request runs.
                                                        cancelPendingOrderTask.
                                                                execute();
                                                    } catch (Exception ee) {
                                                        ee.printStackTrace();
                                                    }
                                                }
                                                // Redraws the visible rows immediately, before any
                                                // task has finished.
                                                myListViewPendingOrder.invalidateViews();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no,
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            }
                        }
                );

        myListViewPendingOrder.setOnTouchListener(touchListener);

        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        myListViewPendingOrder.setOnScrollListener(touchListener.makeScrollListener());

        // The adapter reads the activity's fields directly, so a reassigned
        // myPendingOrderArrayList takes effect at the next notifyDataSetChanged.
        myListViewPendingOrder.setAdapter(new PendingOrderListItAdapter(this));


        TextView textViewPendingOrderInformation = (TextView)findViewById(R.id.textViewPendingOrderInformation);
        textViewPendingOrderInformation.setText(
                getResources().getString(R.string.commontuils_msg_swipe_remove_order));

        // The orientation goes into the static CommonUtils.Orientation, which setOrientation
        // reads.
        CommonUtils.Orientation = getResources().getConfiguration().orientation;
        setOrientation();

        return;
    }
    /**
     * Row width is the screen width minus 2 pixels in portrait or when
     * CommonUtils.MyIsLandscapeMode is set. Otherwise it is the height minus 2, and the activity
     * requests portrait, where the current height becomes the width. Each column then gets weight
     * * rowWidth / 75, truncated. Example: widthPixels 752 gives rowWidth 750 and columns of 100,
     * 300, 150 and 100, which is 650 pixels in all.
     */
    void setOrientation() {
        {
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int rowWidth;
            if ((CommonUtils.Orientation == Configuration.ORIENTATION_PORTRAIT)
                    || (CommonUtils.MyIsLandscapeMode == true)) {
                rowWidth = displaymetrics.widthPixels-2;
            } else {
                rowWidth = displaymetrics.heightPixels-2;
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            for (int i = 0; i < myLayoutColumnWidthRatioBase.length; i++) {
                // The product is computed in float and the cast truncates. For rowWidth 718, the
                // first column is 10 * 718 / 75 = 95.73, which becomes 95.
                myLayoutColumnWidthArray[i] = (int) (1.0F * myLayoutColumnWidthRatioBase[i] * rowWidth / myLayoutColumnWidthRatioTotal);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pending_order_list, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new widths reach existing rows only when they are bound again.
        super.onConfigurationChanged(newConfig);
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }

    @Override
    public void onBackPressed() {
        pendingOrderBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // After the sign-in activity returns, the list is reloaded from the helper for any request
        // or result code. The adapter is notified, and the screen closes once no pending orders
        // remain.
        super.onActivityResult(requestCode, resultCode, data);

       myPendingOrderArrayList = comUtils.getPendingOrderItemforStatusArrayList ();

        ((BaseAdapter) myListViewPendingOrder.getAdapter()).notifyDataSetChanged();

        if (myPendingOrderArrayList.size() <= 0) {
            pendingOrderBackPressed();
            finish();
        }
    }
    private void pendingOrderBackPressed() {
        return;
    }

    /**
     * Builds a dialog from store_item_layout filled with the order's store fields. The selection
     * icon and the map button are hidden.
     */
    public void getStoreInfoAlertDialog(final CommonUtils.OrderItemforStatus theOrderItemforStatus) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, CommonUtils.ALERT_DAILOG_THEME);
        View viewinflated = getLayoutInflater().inflate(R.layout.store_item_layout, null);

        ImageView imageViewStoreItemSelectionIcon =
                (ImageView)viewinflated.findViewById(R.id.imageViewStoreItemSelectionIcon);
        imageViewStoreItemSelectionIcon.setVisibility(View.GONE);

        CommonUtils.OrderItemStoreStatus storeStatus = theOrderItemforStatus.Store;

        TextView textViewStoreItemName =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemName);
        TextView textViewStoreItemMiles =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemKms);
        TextView textViewStoreItemAddress =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemAddress);
        TextView textViewStoreItemCity =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemCity);
        TextView textViewStoreItemZip =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemZip);
        TextView textViewStoreItemStateCountry =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemStateCountry);
        TextView textViewStoreItemPhone =
                (TextView)viewinflated.findViewById(R.id.textViewStoreItemPhone);

        ImageView ImageViewGotoMap =
                (ImageView)viewinflated.findViewById(R.id.imageViewStoreItemGotoMap);
        ImageViewGotoMap.setVisibility(View.GONE);

        textViewStoreItemName.setText(storeStatus.StoreName);
        textViewStoreItemAddress.setText(storeStatus.StoreAddress);

        // The distance field is GONE when there is no address and INVISIBLE otherwise, so it keeps
        // its space but is never shown here.
        if ((storeStatus.StoreAddress == null) || (storeStatus.StoreAddress.isEmpty())) {
            textViewStoreItemMiles.setVisibility(View.GONE);
        } else {
            textViewStoreItemMiles.setVisibility(View.INVISIBLE);
        }

        textViewStoreItemCity.setText(storeStatus.City);
        textViewStoreItemZip.setText(storeStatus.Zip);

        // If either the state or the country is null or empty, the two are joined with a space and
        // trimmed, so state "TX" with an empty country shows "TX". A null value is formatted as
        // the text "null". When both are present, they are joined with a comma.
        if ((storeStatus.State == null) || (storeStatus.Country == null) ||
                (storeStatus.State.isEmpty()) || (storeStatus.Country.isEmpty())) {
            textViewStoreItemStateCountry.setText(String.format("%s %s",
                    storeStatus.State, storeStatus.Country).trim());
        } else {
            textViewStoreItemStateCountry.setText(String.format("%s, %s",
                    storeStatus.State, storeStatus.Country));
        }

        textViewStoreItemPhone.setText(storeStatus.Telephone);

        builder.setTitle("Store Details");
        builder.setView(viewinflated);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads "<order>.complete" from comUtils.myDestZipPath, parses it as JSON and wraps it under
     * "Content", together with version "4.0", Quuid, App and OrderStatus "Cancel". Any exception,
     * such as a missing file or bad JSON, makes it return null, and doInBackground then sends
     * nothing.
     */
    public JSONObject getPhotoPrintOrderDetails(String thePendingOrderNumber) {
        JSONObject jsonDataService = new JSONObject();
        try {
            String orderJsonFileNameforUpload = thePendingOrderNumber + ".complete";

            String pendingJsonString =
                    comUtils.readFile(comUtils.myDestZipPath+"/"+orderJsonFileNameforUpload);

            JSONObject jsonpending = new JSONObject(pendingJsonString);

            JSONObject jsonContent = new JSONObject();

            CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
            CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
            CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);

            String completeFileString = jsonpending.toString();
            String ls = System.getProperty("line.separator");
            // A trailing line separator is stripped before the string is split.
            completeFileString = completeFileString.replaceAll(ls + "$", "");
            // The split point is half the length, rounded down: a 9-character string gives portion
            // 4, so the parts have 4 and 5 characters. Each half is passed through
            // CommonUtils.stringToHexString and stored under "CompleteFile" and "CompleteFile1".
            int portion = completeFileString.length() / 2;

            String completeFileStringPart1 = completeFileString.substring(0, portion);
            String completeFileStringPart2 = completeFileString.substring(portion,
                    completeFileString.length());

            completeFileStringPart1 = CommonUtils.stringToHexString(completeFileStringPart1);
            completeFileStringPart2 = CommonUtils.stringToHexString(completeFileStringPart2);

            CommonUtils.putStringToJson(jsonContent, "CompleteFile", completeFileStringPart1);
            CommonUtils.putStringToJson(jsonContent, "CompleteFile1", completeFileStringPart2);

            CommonUtils.putStringToJson(jsonContent, "OrderStatus", "Cancel");

            CommonUtils.putStringToJson(jsonDataService, "Content", jsonContent);
        } catch (Exception e) {
            System.out.println(e);
            jsonDataService = null;
        }
        return jsonDataService;
    }

    /**
     * Runs one cancel request per swiped order. onPreExecute shows the progress bar on the UI
     * thread, and doInBackground posts the message. onPostExecute then deletes the order's files
     * and removes its entry whatever the reply was.
     */
    private class CancelPendingOrderTask extends AsyncTask<Void, Void, String> {

        protected Context ctx;
        String myPendingOrderNumber;
        String myFilePath;
        /**
         * Row position stored when the task is created; entry removal in onPostExecute matches on
         * the order number instead.
         */
        int myPosition;

    public CancelPendingOrderTask(Context ctx, String pendingOrderNumber,
                                  String theFilePath, int thePosition) {

        this.ctx = ctx;
        myPendingOrderNumber = pendingOrderNumber;
        myFilePath = theFilePath;
        myPosition = thePosition;
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns no bytes (-1 at end of stream). Each
     * chunk is decoded with the platform default charset and appended.
     */
    protected String getASCIIContentFromEntity(HttpEntity entity)
            throws IllegalStateException, IOException {
        InputStream in = entity.getContent();

        StringBuffer out = new StringBuffer();
        int n = 1;
        while (n > 0) {
            byte[] b = new byte[4096];
            n =  in.read(b);

            if (n>0) out.append(new String(b, 0, n));
        }

        return out.toString();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        myProgressBarPendingOrderList.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... params) {
        // text starts as null and stays null when the message cannot be built. It can also hold
        // only the request body if the request fails, because any exception is swallowed.
        String text = null;
        try {
            Log.d("TAG", "LongRunningIntimation  In doInBackground");
            HttpClient httpClient = new DefaultHttpClient();

            String photodudeURL = getResources().getString(R.string.photodudeURL);
            // The endpoint is the base URL from the string resource followed by the service path.
            HttpPost httpPost = new HttpPost(photodudeURL+"OrderInt.svc/OrderSolutionIntimation");

            // The order number is passed to this class rather than assumed.
            JSONObject jsonDataService =
                    getPhotoPrintOrderDetails(myPendingOrderNumber);
            if (jsonDataService != null) {
                StringEntity s = new StringEntity(jsonDataService.toString());
                s.setContentEncoding("UTF-8");
                s.setContentType("application/json");
                // Reading the entity here logs the request body. A StringEntity is repeatable, so
                // it can still be sent afterwards.
                text = getASCIIContentFromEntity(s);
                Log.d("TAG", "Entity S:: " + text);

                httpPost.setEntity(s);

                httpPost.addHeader("accept", "application/json");
                HttpContext localContext = new BasicHttpContext();

                // The request runs synchronously on the background thread.
                HttpResponse response = httpClient.execute(httpPost, localContext);

                HttpEntity entity = response.getEntity();
                // text is replaced by the response body, which onPostExecute parses.
                text = getASCIIContentFromEntity(entity);
                Log.d("TAG", "LongRunningIntimation \n " + text);
            }
        } catch (Exception e) {
        }
        return text;
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
        try {
            // A null or non-JSON result, or one without "Head" or "ErrorText", throws here. The
            // exception is only printed, and the cleanup below still runs.
            JSONObject joretval = new JSONObject(result);
            JSONObject jshead = joretval.getJSONObject("Head");

            if (jshead.getString("ErrorText").equalsIgnoreCase("Success")) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The files are named "<myDestZipPath>/<order>.zip" and
        // "<myDestZipPath>/<order>.complete", and both are passed to the helper's
        // DeleteRecursiveFolder.
        String ZipSourcePath = String.format("%s/%s.zip",
                comUtils.myDestZipPath, myFilePath);
        File ZipSourcePathFileObject = new File (ZipSourcePath);

        String TextSourcePath = String.format("%s/%s.complete",
                comUtils.myDestZipPath, myFilePath);
        File TextSourcePathFileObject = new File (TextSourcePath);

        comUtils.DeleteRecursiveFolder(ZipSourcePathFileObject, true, true);
        comUtils.DeleteRecursiveFolder(TextSourcePathFileObject, true, true);

        // The entry is found by its order number, since an earlier removal may have shifted the
        // row positions. The file deletes above run before this removal whatever the server replied.
        for (int i = 0; i < myPendingOrderArrayList.size(); i++) {
            if (myPendingOrderArrayList.get(i).OrderId.equals(myPendingOrderNumber)) {
                myPendingOrderArrayList.remove(i);
                break;
            }
        }
        // When the last entry is removed, the activity finishes. The adapter is still notified and
        // the progress bar hidden after finish is requested.
        if (myPendingOrderArrayList.isEmpty()) {
            finish();
        }

        ((BaseAdapter) myListViewPendingOrder.getAdapter()).notifyDataSetChanged();

        myProgressBarPendingOrderList.setVisibility(View.GONE);
    }

    }

    /**
     * getCount is the number of entries plus one for the header row. getItem returns null, so
     * click handlers read myPendingOrderArrayList directly, and item ids equal row positions.
     */
    class PendingOrderListItAdapter extends BaseAdapter {
        private LayoutInflater mInflater;


        public PendingOrderListItAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return myPendingOrderArrayList.size() + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Recycled rows reuse their ViewHolder. Column widths are applied on every bind, so widths
         * recomputed after an orientation change show up as rows are redrawn.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // "d/MM" formats 5 March as "5/03", using the device's default locale.
            SimpleDateFormat formatter =
                    new SimpleDateFormat("d/MM", Locale.getDefault());
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pending_order_item_new_layout, null);
                holder = new ViewHolder();
                holder.textViewPendingOrderItemNewListItemDate =
                        (TextView)convertView.findViewById(R.id.textViewPendingOrderItemNewListItemDate);
                holder.textViewPendingOrderItemNewListItemOrderNo =
                        (TextView)convertView.findViewById(R.id.textViewPendingOrderItemNewListItemOrderNo);
                holder.textViewPendingOrderItemNewListItemAmount =
                        (TextView)convertView.findViewById(R.id.textViewPendingOrderItemNewListItemAmount);
                holder.textViewPendingOrderItemNewListItemStore =
                        (TextView)convertView.findViewById(R.id.textViewPendingOrderItemNewListItemStore);
                holder.textViewPendingOrderItemNewListItemStore.setPaintFlags(
                        Paint.UNDERLINE_TEXT_FLAG);

                holder.imageButtonPendingOrderItemNewListItemNext =
                        (ImageButton)convertView.findViewById
                                (R.id.imageButtonPendingOrderItemNewListItemNext);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textViewPendingOrderItemNewListItemDate.setWidth(myLayoutColumnWidthArray[0]);
            holder.textViewPendingOrderItemNewListItemOrderNo.setWidth(myLayoutColumnWidthArray[1]);
            holder.textViewPendingOrderItemNewListItemAmount.setWidth(myLayoutColumnWidthArray[2]);
            holder.textViewPendingOrderItemNewListItemStore.setWidth(myLayoutColumnWidthArray[3]);

            // order # / order status date / total amount / store / next
            if (position == 0) {
                holder.textViewPendingOrderItemNewListItemOrderNo.setText("Order No");
                holder.textViewPendingOrderItemNewListItemDate.setText("Date");
                holder.textViewPendingOrderItemNewListItemAmount.setText("Amount");

                // The header row shows only the three labels; the store link and the next button
                // are hidden.
                holder.textViewPendingOrderItemNewListItemStore.setVisibility(View.INVISIBLE);
                holder.imageButtonPendingOrderItemNewListItemNext.setVisibility(View.INVISIBLE);

            } else if (position > 0) {
                String orderDateString="";
                CommonUtils.OrderItemforStatus orderItemforStatus = myPendingOrderArrayList.get(position - 1);

                try {
                    // If OrderDate cannot be formatted, the exception is printed and the date
                    // column stays empty.
                    orderDateString = formatter.format(orderItemforStatus.OrderDate);
                    formatter.format(orderItemforStatus.LastStatusDate);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                // The lab order number is shown when present; otherwise the order id is shown.
                if ((orderItemforStatus.LabOrderNumber == null)
                        || (orderItemforStatus.LabOrderNumber.isEmpty())) {
                    holder.textViewPendingOrderItemNewListItemOrderNo.setText(orderItemforStatus.OrderId);
                } else {
                    holder.textViewPendingOrderItemNewListItemOrderNo.setText(orderItemforStatus.LabOrderNumber);
                }

                holder.textViewPendingOrderItemNewListItemDate.setText(orderDateString);

                // TotalOrderPrice must be a numeric string, or parseDouble throws out of getView.
                // The amount is formatted with two decimals in the US locale, and ".00" is
                // replaced, so 12.0 shows "12/-" while 12.5 shows "12.50".
                double totalAmount = Double.parseDouble(orderItemforStatus.TotalOrderPrice);
                holder.textViewPendingOrderItemNewListItemAmount.setText(
                        String.format(Locale.US, "%.2f", totalAmount).replace(".00", "/-"));

                holder.imageButtonPendingOrderItemNewListItemNext.setVisibility(View.VISIBLE);

                // StoreName is dereferenced without a null check. The store link is visible only
                // when the name is non-empty.
                if (!orderItemforStatus.Store.StoreName.isEmpty()) {
                    holder.textViewPendingOrderItemNewListItemStore.setVisibility(View.VISIBLE);
                } else {
                    holder.textViewPendingOrderItemNewListItemStore.setVisibility(View.INVISIBLE);
                }
                holder.textViewPendingOrderItemNewListItemStore.setPaintFlags(
                        Paint.UNDERLINE_TEXT_FLAG);
            }

            if (position > 0) {
                // The tag holds the entry index as a string, so the click handler finds the entry
                // bound to this recycled row. A new listener is attached on each bind.
                holder.textViewPendingOrderItemNewListItemStore.setTag(String.valueOf(position - 1));
                holder.textViewPendingOrderItemNewListItemStore.setOnClickListener(
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        int listViewPosition =
                                Integer.parseInt(v.getTag().toString());

                        CommonUtils.OrderItemforStatus orderItemforStatus =
                                myPendingOrderArrayList.get(listViewPosition);

                        getStoreInfoAlertDialog(orderItemforStatus);
                    }
                });
            } else {
                holder.textViewPendingOrderItemNewListItemStore.setVisibility(View.INVISIBLE);
            }

            if (position > 0) {
                holder.imageButtonPendingOrderItemNewListItemNext.setTag(String.valueOf(position - 1));
                holder.imageButtonPendingOrderItemNewListItemNext.setOnClickListener(
                        new View.OnClickListener() {
                    public void onClick(View v) {

                        int listViewPosition =
                                Integer.parseInt(v.getTag().toString());

                        // Opens the sign-in activity with the order id, the JSON string and the
                        // helper. onActivityResult reloads the list whatever request code comes
                        // back.
                        Intent resultIntent = new Intent(PendingOrderListActivity.this,
                                PendingOrderSignInActivity.class);
                        resultIntent.putExtra("PendingOrderNumber",
                                myPendingOrderArrayList.get(listViewPosition).OrderId);
                        resultIntent.putExtra("datajsonobjectString", datajsonobject.toString());
                        resultIntent.putExtra("com.valviria.mxpro.mobilexpressprolib.COMMONUTILS_EXTRA", comUtils);

                        startActivityForResult(resultIntent, 0x01);

                    }
                });
            } else {
                holder.imageButtonPendingOrderItemNewListItemNext.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Cached in each row's tag, so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            private TextView textViewPendingOrderItemNewListItemDate;
            private TextView textViewPendingOrderItemNewListItemOrderNo;
            private TextView textViewPendingOrderItemNewListItemAmount;
            private TextView textViewPendingOrderItemNewListItemStore;
            private ImageButton imageButtonPendingOrderItemNewListItemNext;
        }
    }

}
