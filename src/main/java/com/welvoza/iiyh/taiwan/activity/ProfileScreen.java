/*
 * Shows the signed-in member's profile, which is cached as JSON under profile_data in shared
 * preferences, and lets the user edit the text fields, replace the photo, change the password or
 * show the member id as a QR code. The cached JSON is fetched with the stored token only when the
 * cache is empty. Two layouts are swapped through setContentView by setNormalView and setEditView,
 * and the edit flag decides whether onCreateOptionsMenu inflates the edit action. A new photo goes
 * from pick, through an optional storage permission, to crop, then to a 25% downscale, a multipart
 * upload, and an upd_photo command carrying the returned file id. Each successful server reply
 * overwrites profile_data, and failures reload the previous photo from profilepic_url.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.core.ScalingUtilities;
import com.welvoza.iiyh.taiwan.R;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every view field is looked up again whenever a layout is set, so a field only points at a live
 * view while its layout is on screen.
 */
public class ProfileScreen extends AppCompatActivity{
    /**
     * Preference file holding profile_data (the last full server reply), token_member and the
     * changeprofile flag.
     */
    SharedPreferences prefs;
    /**
     * Created lazily by showProgress and then reused, so at most one dialog exists per activity.
     */
    private ProgressDialog m_ProgressDialog = null;
    /**
     * True while the edit layout is shown; onCreateOptionsMenu reads it each time the menu is
     * rebuilt.
     */
    private boolean edit = false;
    /**
     * Bound only by setNormalView; they are not refreshed while the edit layout is on screen.
     */
    TextView nama,address,ponsel;
    /**
     * Bound only by setEditView.
     */
    EditText nama_edit,address_edit,ponsel_edit;
    ImageView getImage,changePass,showQr;
    Button update_button,cancel_button;
    private ScrollView profile_data;
    private CircleImageView profile;
    ImageManager imanager;
    private RelativeLayout progress_layout;
    private RelativeLayout progress_profile;
    /**
     * profilepic_url keeps the last photo URL that the server confirmed, so it is what
     * resetImageToBefore reloads; user_id is the text encoded in the QR code.
     */
    String photo_id,profilepic_url,user_id;
    /**
     * Holds the picked image while the storage permission request is pending, for
     * onRequestPermissionsResult to resume the crop.
     */
    Uri mCropImageUri;
    /**
     * Set on a successful crop and shown at once by refreshProfileImage, before the upload
     * finishes.
     */
    Uri croppedUri;
    /**
     * Target size for the uploaded image, a quarter of the cropped bitmap's width and height.
     */
    private int dwidth;
    private int dheight;

    /**
     * Opaque ARGB colours for QR modules, and the pixel size requested from the QR encoder.
     */
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;
    public static final int WIDTH = 400;
    public static final int HEIGHT = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("IIYH",MODE_PRIVATE);
        imanager = new ImageManager(ProfileScreen.this);
        // The normal layout is built first, so it either shows cached data at once or starts the
        // network fetch.
        setNormalView();
        // The permissive thread policy lets disk and network work on the main thread pass without
        // StrictMode penalties, for example the file reads and content type lookup in
        // execMultipartPost.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private void setNormalView(){
        // Replacing the content view discards the old hierarchy, which is why every view and
        // listener is bound again below.
        setContentView(R.layout.profile_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Profile");

        progress_layout = (RelativeLayout)findViewById(R.id.progress_layout);
        // The spinner stays up and the data stays hidden until the branch below knows whether
        // cached data exists.
        progress_layout.setVisibility(View.VISIBLE);

        profile_data = (ScrollView)findViewById(R.id.profile_data);
        profile_data.setVisibility(View.INVISIBLE);

        progress_profile = (RelativeLayout)findViewById(R.id.progress_layout_profile);

        nama = (TextView)findViewById(R.id.name);
        address = (TextView)findViewById(R.id.address);
        ponsel = (TextView)findViewById(R.id.ponsel);
        getImage = (ImageView)findViewById(R.id.cropper);
        profile = (CircleImageView)findViewById(R.id.profile_image);
        changePass = (ImageView)findViewById(R.id.edit_password);
        showQr = (ImageView)findViewById(R.id.show_qrcode);

        getImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.startPickImageActivity(ProfileScreen.this);
            }
        });

        changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent AppIntent = new Intent(ProfileScreen.this,ChangePasswordScreen.class);
                startActivityForResult(AppIntent,99);
            }
        });

        showQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrcode(user_id);
            }
        });

        // A non-blank cache is shown straight away and only the photo is fetched; otherwise the
        // profile is downloaded with the stored token.
        if(prefs.getString("profile_data","").trim().length()>0){
            progress_layout.setVisibility(View.GONE);
            profile_data.setVisibility(View.VISIBLE);

            // A missing key stops filling at that field, and the fields after it keep their layout
            // defaults; profilepic_url keeps its earlier value in that case.
            try{
                JSONObject data = new JSONObject(prefs.getString("profile_data",""));

                nama.setText(data.getString("fullname"));
                address.setText(data.getString("address"));
                ponsel.setText(data.getString("mobile"));
                user_id = data.getString("id");
                profilepic_url= data.getString("photo");

            }catch(Exception e){}

            new GetProfileImage().execute(profilepic_url);
        }
        else{
            progress_layout.setVisibility(View.VISIBLE);
            profile_data.setVisibility(View.GONE);
            // On success GetProfile writes profile_data and then fills these same views through
            // updateData.
            new GetProfile().execute(prefs.getString("token_member",""));
        }
    }

    /**
     * Builds the edit layout, prefilled from the cached JSON; setting edit and invalidating the
     * menu hides the edit action while this layout is up.
     */
    private void setEditView(){
        setContentView(R.layout.profileedit_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit Profile");

        nama_edit = (EditText)findViewById(R.id.name);
        address_edit = (EditText)findViewById(R.id.address);
        ponsel_edit = (EditText)findViewById(R.id.ponsel);
        // The photo overlay exists in both layouts, so it is looked up again here for the upload
        // callbacks to use.
        progress_profile = (RelativeLayout)findViewById(R.id.progress_layout_profile);

        update_button = (Button)findViewById(R.id.button_update);
        cancel_button = (Button)findViewById(R.id.button_cancel);
        getImage = (ImageView)findViewById(R.id.cropper);
        profile = (CircleImageView)findViewById(R.id.profile_image);

        getImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.startPickImageActivity(ProfileScreen.this);
            }
        });

        try{
            JSONObject data = new JSONObject(prefs.getString("profile_data",""));

            nama_edit.setText(data.getString("fullname"));
            address_edit.setText(data.getString("address"));
            ponsel_edit.setText(data.getString("mobile"));
            profilepic_url= data.getString("photo");

        }catch(Exception e){}

        new GetProfileImage().execute(profilepic_url);

        // Builds an upd_profile request from the edited text; gender is copied from the cache
        // because no field edits it. If the cache cannot be parsed, nothing is sent.
        update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    JSONObject data = new JSONObject(prefs.getString("profile_data",""));
                    JSONObject update = new JSONObject();
                    update.put("cmd", "upd_profile");
                    update.put("token", prefs.getString("token_member",""));
                    update.put("mobile", ponsel_edit.getText().toString());
                    update.put("fullname", nama_edit.getText().toString());
                    update.put("gender", data.getString("gender"));
                    update.put("address", address_edit.getText().toString());

                    new UpdateData().execute(update);
                }catch(Exception e){

                }
            }
        });

        // Leaves edit mode without saving: the normal layout re-reads the cache, so typed changes
        // are dropped.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               edit = false;
                invalidateOptionsMenu();
                runOnUiThread(cancelEdit);
            }
        });

        edit = true;
        invalidateOptionsMenu();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image goes straight to cropping unless reading it needs storage permission. In
        // that case the URI is kept and request 201 is raised, and onRequestPermissionsResult
        // continues from there.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode==RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                startCropImageActivity(imageUri);
            }
        }
        else if(requestCode==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // Crop results come back here because startCropImageActivity launches the cropper for
            // this activity.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                croppedUri = result.getUri();
                // The cropped file is decoded in full only to measure it.
                Bitmap tmp = uriToBitmap(croppedUri);
                // Integer math truncates, so a 1001x803 crop gives a 250x200 target.
                dwidth = (tmp.getWidth()*25)/100;
                dheight = (tmp.getHeight()*25)/100;
                // The local crop is shown before the upload; if the upload fails,
                // resetImageToBefore puts the server photo back.
                runOnUiThread(refreshProfileImage);
                try {
                    // getPath gives the file path that decodeFile and File expect; the upload
                    // itself finishes asynchronously.
                    execMultipartPost(croppedUri.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                runOnUiThread(showError(result.getError().getMessage()));
            }
        }
        else if(requestCode==99 && resultCode==RESULT_OK){
            Editor editor = prefs.edit();
            editor.putString("token_member","");
            editor.commit();
            finish();
        }
    }

    /**
     * Opens the URI through the ContentResolver and decodes it at full size. Returns null if
     * opening or closing throws IOException.
     */
    private Bitmap uriToBitmap(Uri selectedFileUri) {
        Bitmap image = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    getContentResolver().openFileDescriptor(selectedFileUri, "r");

            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);

            parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 201 matches the permission request raised in onActivityResult, and the crop resumes only
        // if the first permission was granted.
        if (requestCode == 201) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // The cropper reports back through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).start(this);
    }

    /**
     * Home closes the screen and action_edit switches to the edit layout; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if(item.getItemId()==android.R.id.home){
            finish();
            result=true;
        }
        else if(item.getItemId() == R.id.action_edit){
            runOnUiThread(resetView);
            result=true;
        }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Wraps a toast in a Runnable for runOnUiThread; it is also used for success messages such as
     * the photo update notice.
     */
    private Runnable showError(final String message){
        return new Runnable(){
            public void run(){
                Toast.makeText(getBaseContext(),message,Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Runnable refreshProfileImage = new Runnable(){
        public void run(){
            profile.setImageURI(croppedUri);
        }
    };

    /**
     * The first call creates an indeterminate, cancelable dialog; later calls reuse it with the
     * new message.
     */
    private Runnable showProgress(final String message){
        return new Runnable(){
            public void run(){
                if (m_ProgressDialog == null) {
                    m_ProgressDialog = ProgressDialog.show(ProfileScreen.this,
                            null, message, true);
                    m_ProgressDialog.setCancelable(true);
                } else {
                    m_ProgressDialog.setMessage(message);
                    m_ProgressDialog.show();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In edit mode nothing is inflated, but returning true still shows the (empty) menu.
        if(!edit)
            getMenuInflater().inflate(R.menu.profile_screen, menu);
        return true;
    }

    private Runnable resetView = new Runnable(){
        public void run(){
            setEditView();
        }
    };

    /**
     * Rebuilds the normal layout, which re-reads whatever profile_data now holds.
     */
    private Runnable cancelEdit = new Runnable(){
        public void run(){
            setNormalView();
        }
    };

    private Runnable dismissProgress = new Runnable(){
        public void run(){
            if(m_ProgressDialog!=null)
                m_ProgressDialog.dismiss();
        }
    };

    /**
     * Hides the overlay drawn over the photo during an upload.
     */
    private Runnable dismissProgressProfile = new Runnable(){
        public void run(){
                progress_profile.setVisibility(View.GONE);
        }
    };

    private Runnable showProgressProfile = new Runnable(){
        public void run(){
            progress_profile.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs after GetProfile has cached a reply. It reveals the data, fills the normal views and
     * loads the photo, as the cached branch of setNormalView does.
     */
    private Runnable updateData(){
        return new Runnable(){
            public void run(){
                progress_layout.setVisibility(View.GONE);
                profile_data.setVisibility(View.VISIBLE);

                try{
                    JSONObject data = new JSONObject(prefs.getString("profile_data",""));
                    nama.setText(data.getString("fullname"));
                    address.setText(data.getString("address"));
                    ponsel.setText(data.getString("mobile"));
                    user_id = data.getString("id");
                    profilepic_url= data.getString("photo");
                    new GetProfileImage().execute(profilepic_url);
                }catch(Exception e){}
            }
        };
    }

    /**
     * Loads the photo off the main thread. The URL gets "&width=200" appended, so it is expected
     * to carry a query string already. A null result shows the no_image placeholder.
     */
    private class GetProfileImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return imanager.getBitmap(params[0]+"&width=200");
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if(bmp!=null){
                profile.setImageBitmap(bmp);
            }
            else{
                profile.setImageResource(R.drawable.no_image);
            }
        }
    }

    /**
     * Fetches the profile with the token in the query string. A reply with err_code 0 is cached
     * whole and shown; a null reply, an error code or a parse failure shows a toast and closes the
     * screen.
     */
    private class GetProfile extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            return JsonHandler.getJson("https://app-backend.example/iiyh-3.1/fservices/data/get?cmd=profile&token="+params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            try{
                if(resp!=null){
                    if(resp.getInt("err_code")==0){
                        Editor editor = prefs.edit();
                        editor.putString("profile_data",resp.toString());
                        editor.commit();
                        runOnUiThread(updateData());
                    }
                    else{
                        runOnUiThread(showError(resp.getString("message")));
                        finish();
                    }
                }
                else{
                    runOnUiThread(showError("Internal Error"));
                    finish();
                }
            }catch(Exception e){
                runOnUiThread(showError(e.getMessage()));
                finish();
            }
        }
    }

    /**
     * Second step of a photo change, posting the upd_photo command. On err_code 0 the reply
     * replaces profile_data and changeprofile is set; every other outcome reloads the previous
     * photo.
     */
    private class UpdateImageData extends AsyncTask<JSONObject, Void, JSONObject>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject respon=null;
            try{
                respon = JsonHandler.SendHttpPost("https://app-backend.example/iiyh-3.1/fservices/data/put", params[0]);
            }catch(Exception e){}
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            // The overlay is hidden first so it goes away on every path below.
            runOnUiThread(dismissProgressProfile);
            if(resp!=null){
                try{
                    if(resp.getInt("err_code")==0){
                        Editor editor = prefs.edit();
                        editor.putString("profile_data",resp.toString());
                        editor.putBoolean("changeprofile",true);
                        editor.commit();

                        runOnUiThread(showError("profile picture updated successfully"));
                        // profilepic_url changes only here, after the server confirms, so it still
                        // holds the old photo on any earlier failure.
                        profilepic_url= resp.getString("photo");
                        new GetProfileImage().execute(profilepic_url);
                    }
                    else{
                        runOnUiThread(showError(resp.getString("message")));
                        resetImageToBefore();
                    }
                }catch(Exception e){
                    runOnUiThread(showError(e.getMessage()));
                    resetImageToBefore();
                }
            }
            else{
                runOnUiThread(showError("Internal Error"));
                resetImageToBefore();
            }
        }
    }

    /**
     * Sends the upd_profile payload under a modal progress dialog. On err_code 0 it caches the
     * reply and returns to the normal layout, which then shows the saved values.
     */
    private class UpdateData extends AsyncTask<JSONObject, Void, JSONObject>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(showProgress("Updating profile data.."));
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject respon=null;
            try{
                respon = JsonHandler.SendHttpPost("https://app-backend.example/iiyh-3.1/fservices/data/put", params[0]);
            }catch(Exception e){}
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            runOnUiThread(dismissProgress);
            if(resp!=null){
                try{
                    if(resp.getInt("err_code")==0){
                        Editor editor = prefs.edit();
                        editor.putString("profile_data",resp.toString());
                        editor.commit();
                        edit = false;
                        invalidateOptionsMenu();
                        runOnUiThread(cancelEdit);
                    }
                    else{
                        runOnUiThread(showError(resp.getString("message")));
                    }
                }catch(Exception e){
                    runOnUiThread(showError(e.getMessage()));
                }
            }
            else{
                runOnUiThread(showError("Internal Error"));
            }
        }
    }

    /**
     * Shows the member id as a QR code in a dialog. If encoding yields null or throws, the image
     * view keeps whatever the dialog layout gives it.
     */
    private void showQrcode(String id){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.qrbox_dialog);
        dialog.setTitle(null);

        ImageView qr = (ImageView)dialog.findViewById(R.id.qrimage);
        try{
            Bitmap bitmap = encodeAsBitmap(id);
            if(bitmap!=null){
                qr.setImageBitmap(bitmap);
            }
        }catch(Exception e){}

        Button close = (Button) dialog.findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Encodes the text as a QR BitMatrix. It returns null when the encoder rejects the input with
     * IllegalArgumentException, while a WriterException reaches the caller.
     */
    Bitmap encodeAsBitmap(String contents) throws WriterException {
        Bitmap bitmap = null;

        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            return bitmap;
        }

        // The matrix's own size is used rather than WIDTH and HEIGHT.
        int w = result.getWidth();
        int h = result.getHeight();
        // Row-major pixel buffer where (x, y) sits at y*w+x; for w=400, pixel (3,2) is index 803.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Shows the photo overlay, shrinks the cropped file to the dwidth by dheight target, and
     * uploads it as form field image. The server's file id is then passed on to UpdateImageData.
     */
    private void execMultipartPost(String path) throws Exception{
        runOnUiThread(showProgressProfile);
        // Returns either a scaled copy's path or the original path, so spath always names a file
        // to upload.
        String spath = decodeFile(path, dwidth, dheight);

        File file = new File(spath);

        // The media type is taken by opening a URL connection on the local file.
        String contentType = file.toURL().openConnection().getContentType();
        Log.d("TAG","file: "+file.getPath());
        Log.d("TAG","contentType: "+contentType);

        RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);

        // Seconds since the epoch, so a clock of 1234567890 ms names the part file_1234.jpg.
        String filename = "file_"+(System.currentTimeMillis()/1000);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", filename+".jpg", fileBody)
                .build();

        Request request = new Request.Builder()
                .url("https://app-backend.example/iiyh-3.1/svc/file/upload")
                .post(requestBody)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        // OkHttp calls back on its own thread, which is why both callbacks post their work to the
        // UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only restores the previous photo and hides the overlay,
                // without any message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetImageToBefore();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The upload service replies with responseCode, fileId and
                            // responseMessage, unlike the err_code replies of the data service.
                            JSONObject data = new JSONObject(response.body().string());
                            if (data.getInt("responseCode") == 0) {
                                String fid = data.getString("fileId");

                                JSONObject fdata = new JSONObject();
                                fdata.put("cmd", "upd_photo");
                                fdata.put("photo_id", fid);
                                fdata.put("token", prefs.getString("token_member", ""));
                                // AsyncTask.execute must start from the main thread, which holds
                                // here because this runs inside runOnUiThread.
                                new UpdateImageData().execute(fdata);
                            } else {
                                runOnUiThread(showError(data.getString("responseMessage")));
                                resetImageToBefore();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(showError(e.getMessage()));
                            resetImageToBefore();
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the overlay and reloads the last confirmed photo, undoing the local preview from
     * refreshProfileImage.
     */
    private void resetImageToBefore(){
        runOnUiThread(dismissProgressProfile);
        new GetProfileImage().execute(profilepic_url);
    }

    /**
     * Returns the original path when the decoded image already fits the target or when an error
     * occurs early. Otherwise it writes a scaled JPEG and returns its path. For a 200x150 target
     * and a decoded 180x140 image, the original path comes back.
     */
    private String decodeFile(String path, int DESIREDWIDTH, int DESIREDHEIGHT) {
        String strMyImagePath = null;
        Bitmap scaledBitmap = null;
        try {
            // Part 1: Decode image
            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(path, DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
            // Scaling is skipped only when both dimensions already fit; the decoded bitmap is
            // recycled before returning.
            if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap.getHeight() <= DESIREDHEIGHT)) {
                // Part 2: Scale image
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
            } else {
                unscaledBitmap.recycle();
                return path;
            }

            // Store to tmp file

            String extr = Environment.getExternalStorageDirectory().toString();
            // Scaled copies go to iiyh-cache under external storage, and the folder is created on
            // first use.
            File mFolder = new File(extr + "/iiyh-cache");
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            // A fixed file name means each upload overwrites the previous temporary copy.
            String s = "tmp.jpg";

            File f = new File(mFolder.getAbsolutePath(), s);

            strMyImagePath = f.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // JPEG at quality 70, whatever the source format; this matches the .jpg name used
                // in the multipart part.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            scaledBitmap.recycle();
        } catch (Throwable e) {
        }

        // Null only if something threw before the target path was chosen, in which case the
        // unscaled original is uploaded.
        if (strMyImagePath == null) {
            return path;
        }
        return strMyImagePath;
    }

}
