/*
 * Shows the detail page of one point of interest whose id and title arrive as intent extras. On
 * creation and on each swipe-to-refresh, GetContentDetail fetches JSON for that id in the
 * background and parses it into the shared details field. It then starts GetImage for the header
 * picture and runs returnRes to fill the web view and split the phone list. Four floating buttons
 * act on details and arrayPhoneNumber: open directions, open the website in DetailWeb, dial a
 * number (asking for the call permission where needed) or compose an email. Validation failures
 * and load errors set errorMessage and then run dismissProgressError, which stops the spinner and
 * shows that text as a toast.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.items.NewContentDetail;
import com.welvoza.iiyh.taiwan.R;

import org.json.JSONObject;

public class POIDetailScreen extends AppCompatActivity {

    SwipeRefreshLayout mSwipeRefreshLayout;
    WebView marker_detail;
    ImageView marker_image;
    ImageManager imanager;
    String title, id, topTitle;
    /**
     * Null until the first successful load, so every button checks it before use; a later refresh
     * replaces it with a new object.
     */
    NewContentDetail details;
    /**
     * Numbers split from the telp field by returnRes; null until then, or when that field is too
     * short to hold a number.
     */
    String arrayPhoneNumber[];
    /**
     * Message shown by dismissProgressError; each error path sets it just before posting that
     * runnable.
     */
    String errorMessage = "";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * call.
     */
    private static final int REQUEST_CODE_PHONE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imanager = new ImageManager(POIDetailScreen.this);

        // title names the collapsing toolbar and id is appended to the detail request URL.
        Bundle bundle = this.getIntent().getExtras();
        title = bundle.getString("title");
        id = bundle.getString("id");
        topTitle = bundle.getString("top");

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(title);

        marker_detail = (WebView) findViewById(R.id.content_detail);
        // JavaScript is enabled so scripts in the server HTML can run, and overview mode fits wide
        // content to the view width.
        marker_detail.getSettings().setJavaScriptEnabled(true);
        marker_detail.getSettings().setLoadWithOverviewMode(true);

        marker_image = (ImageView) findViewById(R.id.backdrop);

        final FloatingActionMenu menu_right = (FloatingActionMenu) findViewById(R.id.menu);
        menu_right.setVisibility(View.VISIBLE);

        FloatingActionButton button_nav = (FloatingActionButton) findViewById(R.id.button_map);
        button_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_right.close(true);
                // A value of -1 in either coordinate counts as no location, as does a page whose
                // details have not loaded yet.
                if (details == null || details.getLat() == -1 || details.getLongitude() == -1) {
                    errorMessage = getString(R.string.error_location);
                    runOnUiThread(dismissProgressError);
                } else {
                    openMap(details.getLat(), details.getLongitude());
                }
            }
        });

        FloatingActionButton button_web = (FloatingActionButton) findViewById(R.id.button_web);
        button_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_right.close(true);
                if (details != null && details.getWebsite().trim().length() > 4) {
                    String urel = "";
                    if (!details.getWebsite().startsWith("http:") && !details.getWebsite().startsWith("https:")) {
                        urel = "http://" + details.getWebsite();
                    } else {
                        urel = details.getWebsite();
                    }
                    try {
                        openWebsite(urel);
                    } catch (Exception e) {
                    }
                } else {
                    errorMessage = getString(R.string.error_url);
                    runOnUiThread(dismissProgressError);
                }

            }
        });

        FloatingActionButton button_call = (FloatingActionButton) findViewById(R.id.button_call);
        button_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_right.close(true);

                // On API 23+ the call continues in onRequestPermissionsResult once granted
                if (Build.VERSION.SDK_INT >= 23
                        && ActivityCompat.checkSelfPermission(POIDetailScreen.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(POIDetailScreen.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_CODE_PHONE);
                } else {
                    // A single number is dialed at once; two or more are offered in a dialog, and
                    // the chosen item is dialed.
                    if (arrayPhoneNumber != null) {
                        if (arrayPhoneNumber.length == 1) {
                            call(arrayPhoneNumber[0]);
                        } else {
                            // The dialog takes CharSequence items, so the strings are copied one
                            // by one into an array of the same length.
                            final CharSequence[] items = new CharSequence[arrayPhoneNumber.length];
                            for (int x = 0; x < arrayPhoneNumber.length; x++) {
                                items[x] = arrayPhoneNumber[x];
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(POIDetailScreen.this);
                            builder.setTitle(getString(R.string.call_option));
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    call(items[item].toString());
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_number);
                        runOnUiThread(dismissProgressError);
                    }
                }
            }
        });

        FloatingActionButton button_email = (FloatingActionButton) findViewById(R.id.button_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_right.close(true);
                // The address must pass checkEmail; the chooser then lets the user pick any app
                // that accepts a plain-text send with the recipient filled in.
                if (details != null && checkEmail(details.getEmail())) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{details.getEmail()});
                    i.putExtra(Intent.EXTRA_SUBJECT, "");
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        errorMessage = getString(R.string.error_noemail_client);
                        runOnUiThread(dismissProgressError);
                    }
                } else {
                    errorMessage = getString(R.string.error_email);
                    runOnUiThread(dismissProgressError);
                }

            }
        });


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swiping reloads the same id, and the new response replaces details and the page
                // content.
                new GetContentDetail().execute("https://content-service.example/v3.1/services/content/detail?id=" + id);
            }
        });

        // The first load starts here, so details and arrayPhoneNumber stay null until it
        // completes.
        new GetContentDetail().execute("https://content-service.example/v3.1/services/content/detail?id=" + id);
    }


    /**
     * Resumes a call after the permission dialog. When the single CALL_PHONE result is granted, it
     * repeats the button's choice between dialing one number and offering a list. A denial or any
     * other request code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PHONE: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (arrayPhoneNumber != null) {
                        if (arrayPhoneNumber.length == 1) {
                            call(arrayPhoneNumber[0]);
                        } else {
                            final CharSequence[] items = new CharSequence[arrayPhoneNumber.length];
                            for (int x = 0; x < arrayPhoneNumber.length; x++) {
                                items[x] = arrayPhoneNumber[x];
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(POIDetailScreen.this);
                            builder.setTitle(getString(R.string.call_option));
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    call(items[item].toString());
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_number);
                        runOnUiThread(dismissProgressError);
                    }
                }
                break;
            }
        }
    }

    /**
     * Opens the site inside the app's DetailWeb screen, passing the address under the URL extra.
     */
    private void openWebsite(String url) {
        Intent SubIntent = new Intent(POIDetailScreen.this, DetailWeb.class);
        Bundle extras = new Bundle();
        extras.putString("URL", url);
        SubIntent.putExtras(extras);
        startActivity(SubIntent);
    }

    /**
     * Hands a directions URL with the coordinates as destination to any app that handles
     * ACTION_VIEW; for example, 25.03 and 121.56 give daddr=25.03,121.56.
     */
    private void openMap(Double latitude, Double longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
        startActivity(intent);
    }

    public static boolean checkEmail(String email) {
        boolean status = false;
        if (email != null) {
            if (email.trim().length() >= 7) {
                String parts[] = email.split("@");
                if (parts.length != 1 && parts.length < 3) {
                    if (parts[0].trim().length() > 0) {
                        if (parts[1].trim().length() > 3) {
                            status = true;
                        }
                    }

                }
            }
        }
        return status;
    }

    /**
     * Splits a comma-separated telp value and strips spaces, so 021 123, 0812 34 becomes 021123
     * and 081234.
     */
    private String[] checkArrayPhoneNumber(String telp) {
        String tmpTelp[] = null;
        // Four characters or fewer count as no number; null is returned, so the call button
        // reports error_no_number.
        if (telp.trim().length() > 4) {
            String parts[] = telp.split(",");
            tmpTelp = new String[parts.length];
            for (int x = 0; x < parts.length; x++) {
                tmpTelp[x] = parts[x].replace(" ", "");
            }
        }
        return tmpTelp;
    }

    /**
     * Prefixes tel: and starts a direct call only while CALL_PHONE is held; without it nothing
     * happens, which is why the callers ask for the permission first. A missing dialer shows the
     * exception text in an error dialog.
     */
    private void call(String number) {
        String validNumber = "tel:" + number;
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(validNumber));
            if (ActivityCompat.checkSelfPermission(POIDetailScreen.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        } catch (ActivityNotFoundException activityException) {
            new AlertDialog.Builder(POIDetailScreen.this)
                    .setTitle("Error")
                    .setMessage(activityException.getMessage())
                    .setNeutralButton("Close", null).show();
        }
    }

    /**
     * Runs after a successful parse: stops the spinner, derives arrayPhoneNumber from the telp
     * field and loads the server HTML followed by an escaped contact block into the web view.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            arrayPhoneNumber = checkArrayPhoneNumber(details.getTelp());
            String attributes = "<p>" + htmlText(details.getAddress()) +
                    "</p><ul>" +
                    "  <li>Telp: " + htmlText(details.getTelp()) + "</li>" +
                    "  <li>Fax: " + htmlText(details.getFax()) + "</li>" +
                    "  <li>Website: " + htmlText(details.getWebsite()) + "</li>" +
                    "  <li>Email: " + htmlText(details.getEmail()) + "</li>" +
                    "</ul>";
            // With a null base URL the string is loaded as data. Only the contact fields go
            // through htmlText; the server HTML is inserted unchanged.
            marker_detail.loadDataWithBaseURL(null, details.getHtml_content() + attributes, "text/html", "utf-8", null);
        }
    };

    /**
     * String.valueOf turns null into the text null, so a missing field still renders and
     * htmlEncode never receives null; characters such as < and & become entities.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Shared error display: stops the refresh spinner and shows the current errorMessage as a
     * short toast.
     */
    private Runnable dismissProgressError = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Fetches the detail JSON for the URL given to execute on a background thread and parses it on
     * the main thread. Any exception from JsonHandler leaves the result null, which onPostExecute
     * reports as Internal Error.
     */
    private class GetContentDetail extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posted to the layout so the indicator is set once the view is attached. It is turned
            // on only for the first load, because a swipe already shows its own spinner.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (details == null) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }
            });
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject respon = null;
            try {
                respon = JsonHandler.getJson(params[0]);
            } catch (Exception e) {
            }
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            try {
                if (resp != null) {
                    NewContentDetail dt = new NewContentDetail();
                    dt.setResponseCode(resp.getInt("responseCode"));
                    dt.setResponseMessage(resp.getString("responseMessage"));
                    // A responseCode of 0 is the success case; any other code shows
                    // responseMessage as the error.
                    if (dt.getResponseCode() == 0) {
                        dt.setId(resp.getString("id"));
                        dt.setType(resp.getString("type"));
                        dt.setTitle(resp.getString("title"));
                        dt.setSubTitle(resp.getString("subTitle"));
                        dt.setHtml_content(resp.getString("html"));
                        dt.setImageUrl(resp.getString("imageUrl"));
                        dt.setLat(resp.getDouble("lat"));
                        dt.setLongitude(resp.getDouble("lng"));
                        // These fields sit in their own try. A missing key here stops the
                        // remaining fields from being filled, but the detail is still shown. A
                        // missing key above reaches the outer catch and shows the exception
                        // message instead.
                        try {
                            String address1 = resp.getString("address1");
                            String address2 = resp.getString("address2");
                            String address3 = resp.getString("address3");
                            StringBuffer addressBuilder = new StringBuffer();
                            // getString returns the text null for a JSON null, so those parts are
                            // skipped. For example, address1 A, address2 null and address3 C give
                            // A, a line break, C and a line break.
                            if (address1 != null && !address1.equalsIgnoreCase("null")) {
                                addressBuilder.append(address1);
                                addressBuilder.append("\n");
                            }
                            if (address2 != null && !address2.equalsIgnoreCase("null")) {
                                addressBuilder.append(address2);
                                addressBuilder.append("\n");
                            }
                            if (address3 != null && !address3.equalsIgnoreCase("null")) {
                                addressBuilder.append(address3);
                                addressBuilder.append("\n");
                            }
                            dt.setAddress(addressBuilder.toString());
                            dt.setTelp(resp.getString("telp"));
                            dt.setFax(resp.getString("fax"));
                            dt.setEmail(resp.getString("email"));
                            dt.setWebsite(resp.getString("website"));
                            dt.setProvince(resp.getString("province"));
                            dt.setCity(resp.getString("city"));
                            dt.setRegion(resp.getString("kabupaten"));
                        } catch (Exception e) {
                            System.out.println("ERROR:" + e.getMessage());
                        }
                        // details is set before GetImage and returnRes use it. onPostExecute
                        // already runs on the main thread, so runOnUiThread runs returnRes
                        // straight away.
                        details = dt;
                        // The screen width in pixels is appended as a query parameter; a width of
                        // 1080 adds &width=1080 to the image URL.
                        new GetImage().execute(details.getImageUrl() + "&width=" + getDisplayWidth());
                        runOnUiThread(returnRes);
                    } else {
                        errorMessage = dt.getResponseMessage();
                        runOnUiThread(dismissProgressError);
                    }
                } else {
                    errorMessage = "Internal Error";
                    runOnUiThread(dismissProgressError);
                }

            } catch (Exception e) {
                errorMessage = e.getMessage();
                runOnUiThread(dismissProgressError);
            }
        }
    }

    /**
     * Downloads the header bitmap through ImageManager off the main thread; a null result leaves
     * the current image in place.
     */
    private class GetImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return imanager.getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if (bmp != null) {
                marker_image.setImageBitmap(bmp);
            }
        }

    }

    /**
     * The toolbar's up arrow finishes this screen instead of navigating to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cached screen width, where 0 means not measured yet.
     */
    private int displayWidth = 0;

    /**
     * Reads the default display's width in pixels once, stores it, and returns the cached value on
     * later calls.
     */
    private int getDisplayWidth() {
        if (displayWidth > 0) {
            return displayWidth;
        } else {
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
            return displayWidth;
        }
    }

}
