/*
 * Tests the member profile screen, whose data comes from the server for the stored "token_member"
 * and is cached as JSON under "profile_data". open() registers and logs in a fresh member, then
 * waits for that cache key; the other tests seed the token and the cache by hand. The tests cover
 * editing, the QR dialog, the password change result that logs out, and the pick-then-crop photo
 * upload driven through request codes 200 and 203.
 */
package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JSONObject cached() throws Exception {
        // An absent key yields "", which the JSONObject constructor rejects with JSONException, so
        // callers need the profile cached first.
        return new JSONObject(Member.prefs().getString("profile_data", ""));
    }

    private static ProfileScreen open() {
        Member.loggedIn();
        ProfileScreen p = Robolectric.setupActivity(ProfileScreen.class);
        // The test treats the cache key showing up as the end of the profile fetch.
        Wait.until(() -> Member.prefs().contains("profile_data"));
        return p;
    }

    @Test
    public void showsAndCachesTheServerProfile() throws Exception {
        ProfileScreen p = open();
        assertEquals("Tess Member", text(p, R.id.name));
        assertEquals("2 Test Lane", text(p, R.id.address));
        assertEquals("0912345678", text(p, R.id.ponsel));
        assertEquals(View.GONE, p.findViewById(R.id.progress_layout).getVisibility());
        // Registering picks the female radio button, and the cache is expected to record that as
        // "P".
        assertEquals("P", cached().getString("gender")); // registered as Female
    }

    @Test
    public void unknownTokenSaysSoAndCloses() {
        Member.prefs().edit().putString("token_member", "bad").commit();
        ProfileScreen p = Robolectric.setupActivity(ProfileScreen.class);
        // Draining the task queue lets the refused request finish before its toast and the finish
        // are checked.
        Member.drainTasks();
        assertEquals("Invalid token, please login again", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        // A refused token must leave no cached profile behind.
        assertNull(Member.prefs().getString("profile_data", null));
    }

    @Test
    public void cachedProfileShowsQrCodeAndPasswordChangeLogsOut() {
        Member.prefs().edit().putString("token_member", "t").putString("profile_data",
                "{id:'u1',fullname:'Cached',address:'a',mobile:'m',photo:'http://app-backend.example/x'}").commit();
        // With a cache present, the name is checked right after setup, without waiting on the
        // network.
        ProfileScreen p = Robolectric.setupActivity(ProfileScreen.class);
        assertEquals("Cached", text(p, R.id.name));
        p.findViewById(R.id.show_qrcode).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(((BitmapDrawable) ((ImageView) d.findViewById(R.id.qrimage)).getDrawable()).getBitmap());
        p.findViewById(R.id.edit_password).performClick();
        IntentForResult next = shadowOf(p).getNextStartedActivityForResult();
        // The change-password screen is started for a result with request code 99, which
        // receiveResult answers below.
        assertEquals(99, next.requestCode);
        assertEquals(ChangePasswordScreen.class.getName(), next.intent.getComponent().getClassName());
        // An OK result from the password screen logs the member out: the token is blanked to ""
        // and the profile closes.
        shadowOf(p).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertEquals("", Member.prefs().getString("token_member", null));
        assertTrue(p.isFinishing());
    }

    @Test
    public void editUpdatesTheName() throws Exception {
        ProfileScreen p = open();
        // Edit mode puts the name into an EditText; when that EditText goes away, the update has
        // finished.
        shadowOf(p).clickMenuItem(R.id.action_edit);
        ((EditText) p.findViewById(R.id.name)).setText("New Name");
        p.findViewById(R.id.button_update).performClick();
        Wait.until(() -> !(p.findViewById(R.id.name) instanceof EditText));
        assertEquals("New Name", cached().getString("fullname"));
        assertEquals("New Name", text(p, R.id.name));
        // the Edit action is back
        Wait.until(() -> ((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedPhotoIsUploaded() throws Exception {
        ProfileScreen p = open();
        p.findViewById(R.id.cropper).performClick();
        IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        File jpg = new File(p.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A 40 by 30 JPEG written to the cache dir is returned as the picked image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // The pick is followed by the crop activity, started with its own request code 203.
        IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        // The cropper's button is found by its visible text "Crop", not by id.
        c.getWindow().getDecorView().findViewsWithText(buttons, "Crop", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // The cropper's own result code and intent are fed back, as if it had returned to the
        // profile.
        shadowOf(p).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        Wait.until(() -> "profile picture updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The cached photo URL must now point at the server's file service.
        assertTrue(cached().getString("photo").contains("/services/file?id="));
    }
}
