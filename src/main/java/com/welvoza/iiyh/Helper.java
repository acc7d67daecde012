/*
 * Static bridge methods that take the calling Activity and launch app screens: the word puzzle, a
 * phone call, a virtual-fitting camera screen, and a full-screen AR content dialog. openAr parses
 * a JSON string into the shared static currentContent. For most types it then posts showDialog to
 * the UI thread, and showDialog builds the static dialog from that content. closeAR or the gallery
 * close button dismisses that dialog. One static PluginCallback, registered through the instance
 * method myPluginMethod, receives parse errors and the close event for every static call.
 */
package com.welvoza.iiyh;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.welvoza.iiyh.items.ARContent;
import com.welvoza.iiyh.items.ButtonsItem;
import com.welvoza.iiyh.puzzle.ScrabbleActivity;
import com.welvoza.iiyh.taiwan.R;
import com.welvoza.iiyh.vfitting.CameraTextureScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper {

    /**
     * Holds the dialog most recently built by showDialog, so closeAR and the close button dismiss
     * only that one.
     */
    private static Dialog dialog;
    /**
     * Written by openAr and read later by showDialog on the UI thread, so showDialog shows
     * whatever openAr stored last.
     */
    private static ARContent currentContent;
    private static PluginCallback listener;

    /**
     * Although this is an instance method, it assigns the static listener, so the last
     * registration serves all static methods; passing null turns off error and close
     * notifications.
     */
    public void myPluginMethod(PluginCallback listener) {
        this.listener = listener;
    }

    public static void playGame(Activity act){
        Log.i("Unity","PLAY GAME");

        Intent AppIntent = new Intent(act,ScrabbleActivity.class);
        act.startActivity(AppIntent);
    }

    /**
     * Reads channel_id from the private "IIYH" preferences (mode 0) and falls back to a fixed
     * default id; ConnectDataSource reads the same key with the same default.
     */
    public static String getChannel(Activity act){
        SharedPreferences mPrefs = act.getSharedPreferences("IIYH", 0);
        return mPrefs.getString("channel_id", "4c902790d5d62");
    }

    /**
     * Expects a JSON object with a "content" object; which extra keys are read depends on "type",
     * compared case-insensitively. Data that isn't JSON or misses a key goes to the callback's
     * onError, and nothing is shown.
     */
    public static void openAr(Activity act,String data){
        Log.i("Unity","PLAY AR");
        System.out.println("string data:"+data);


        // Any missing key, wrong value type or non-JSON input throws here. The catch then reports
        // it and returns before any dialog is shown.
        try{
            JSONObject datas = new JSONObject(data);
            JSONObject jo = datas.getJSONObject("content");
                currentContent = new ARContent();
                currentContent.setId(jo.getString("target_id"));
                currentContent.setTitle(jo.getString("title"));
                currentContent.setSubtitle(jo.getString("subtitle"));
                currentContent.setDescription(jo.getString("description"));
                currentContent.setType(jo.getString("type"));
                currentContent.setIcon(jo.getString("icon"));


                // Comparisons ignore case, so "Video" and "VIDEO" both match. A type matching no
                // branch keeps only the six common fields and still gets the dialog.
                if(currentContent.getType().equalsIgnoreCase("video") || currentContent.getType().equalsIgnoreCase("audio")){
                    currentContent.setFile(jo.getString("file"));
                    currentContent.setThumbnail(jo.getString("thumbnail"));

                }else if(currentContent.getType().equalsIgnoreCase("image")){
                    currentContent.setImage(jo.getString("image"));
                    currentContent.setTarget(jo.getString("target_url"));

                }else if(currentContent.getType().equalsIgnoreCase("gallery")){
                    ArrayList<String> images = new ArrayList<String>();
                    ArrayList<String> targets = new ArrayList<String>();
                    ArrayList<String> titles = new ArrayList<String>();

                    // Builds three parallel lists that share each index. For example, two entries
                    // give images, targets and titles of size 2, and showDialog pairs
                    // titles.get(x) with images.get(x). An entry missing any of the three keys
                    // fails the whole call.
                    JSONArray imgs = jo.getJSONArray("images");
                    for (int x = 0; x < imgs.length(); x++) {
                        JSONObject data2 = imgs.getJSONObject(x);
                        images.add(data2.getString("image"));
                        targets.add(data2.getString("target_url"));
                        titles.add(data2.getString("description"));

                    }

                    currentContent.setImages(images);
                    currentContent.setTargeturls(targets);
                    currentContent.setTitles(titles);
                }else if(currentContent.getType().equalsIgnoreCase("button")){
                    ArrayList<ButtonsItem> bts = new ArrayList<ButtonsItem>();
                    JSONArray bt = jo.getJSONArray("buttons");
                    for (int x = 0; x < bt.length(); x++) {
                        JSONObject data2 = bt.getJSONObject(x);
                        ButtonsItem bti = new ButtonsItem();
                        bti.setTitle(data2.getString("title"));
                        bti.setActions(data2.getString("action"));
                        bti.setIcon(data2.getString("icon"));
                        bti.setLink(data2.getString("url"));
                        bts.add(bti);
                    }
                    currentContent.setButtons(bts);
                }
                else if(currentContent.getType().equalsIgnoreCase("3d")){
                    currentContent.setAsset_file(jo.getString("asset_url"));

                }
                else if(currentContent.getType().equalsIgnoreCase("html")){
                    currentContent.setHtml_link(jo.getString("html_url"));
                }
                else if(currentContent.getType().equalsIgnoreCase("virtual_fitting")){
                    // Virtual fitting opens CameraTextureScreen directly, passing id, title,
                    // description and ar=true as extras, and is excluded from the dialog below.
                    Intent SubIntent = new Intent(act,CameraTextureScreen.class);
                    Bundle b = new Bundle();
                    b.putString("id", currentContent.getId());
                    b.putString("title", currentContent.getTitle());
                    b.putString("desc",currentContent.getDescription());
                    b.putBoolean("ar",true);
                    SubIntent.putExtras(b);

                    act.startActivity(SubIntent);
                }


        }catch(Exception e){
            if(listener!=null){
                listener.onError(e.getMessage());
            }
            return;
        }

        // Dialogs must be created on the UI thread, so showDialog is posted through runOnUiThread
        // because this method may be called from another thread.
        if(!currentContent.getType().equalsIgnoreCase("virtual_fitting")){
            act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(act);
                    }
                });
        }
    }

    /**
     * The number is appended to "tel:", so "123" gives "tel:123". Without a granted CALL_PHONE
     * permission nothing happens: no request is made and no error is reported.
     */
    public static void call(Activity act,String number){
        Log.i("Unity","Call Phone");
        System.out.println("number:"+number);
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        if (ActivityCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            act.startActivity(callIntent);
        }
    }

    /**
     * Unlike the gallery close button, this dismisses the dialog without notifying the listener.
     */
    public static void closeAR(Activity act){
        Log.i("Unity","close AR");
        if(dialog!=null){
            dialog.dismiss();
        }
    }


    private static void showDialog(final Activity act){

        // The full-screen no-action-bar theme plus a transparent window background leaves only the
        // inflated layout visible; for non-gallery types no content view is set.
        dialog = new Dialog(act,R.style.AppTheme_NoActionBar_Full);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if(currentContent.getType().equalsIgnoreCase("gallery")){
            View view = LayoutInflater.from(act).inflate(R.layout.dialog_arscreen, null);

            RelativeLayout holder = (RelativeLayout) view.findViewById(R.id.gallery_holder);
            holder.setVisibility(View.VISIBLE);

            SliderLayout slider = (SliderLayout) view.findViewById(R.id.slider);
            Button closeButton = (Button) view.findViewById(R.id.close_button);
            // Closing dismisses the dialog and reports onSuccess with a fixed message, but only
            // while a dialog exists.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialog!=null){
                        dialog.dismiss();

                        if(listener!=null){
                            listener.onSuccess("beres nih ar");
                        }

                    }
                }
            });
            dialog.setContentView(view);

            WindowManager wm = (WindowManager)act.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Window window = dialog.getWindow();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;


            int mMarginLeft = 0;
            int mMarginRight = 0;
            int mMarginTop = 400;
            int mMarginBottom = 0;

            // The window size is the screen size minus the margins. On a 1080x1920 screen this
            // gives 1080x1520. Math.max keeps a margin larger than the screen from producing a
            // negative size.
            int windowWidth = Math.max(0, screenWidth - mMarginLeft - mMarginRight);
            int windowHeight = Math.max(0, screenHeight - mMarginTop - mMarginBottom);


            // The layout is applied only when both sizes are positive; otherwise the dialog keeps
            // its theme's size.
            if(windowWidth!=0 && windowHeight!=0){
                window.setLayout(windowWidth,windowHeight);
                WindowManager.LayoutParams layoutParam = window.getAttributes();
                layoutParam.gravity = Gravity.CENTER;
                layoutParam.x = 0;
                // With CENTER gravity, a 1520-high window on a 1920 screen has 200 free above and
                // below. Shifting it down by 200, half of mMarginTop, leaves the 400 gap at the
                // top and puts the window's bottom on the screen's bottom.
                layoutParam.y = 200;
                window.setAttributes(layoutParam);
            }
            else{
                Log.d("UniWebView","The inset is lager then screen size. Webview will not show. Please check your insets setting.");
            }

            ArrayList<String> images = currentContent.getImages();
            ArrayList<String> titles = currentContent.getTitles();
            // One TextSliderView is added per image, captioned with the title at the same index.
            for(int x=0;x<images.size();x++){
                TextSliderView textSliderView = new TextSliderView(act);
                textSliderView
                        .description(titles.get(x))
                        .image(images.get(x));
                slider.addSlider(textSliderView);
            }
        }

        dialog.setTitle(null);

        dialog.show();
    }
}
