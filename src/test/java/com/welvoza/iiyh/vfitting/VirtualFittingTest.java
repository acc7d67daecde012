/*
 * Robolectric tests for the try-on flow. CameraTextureScreen loads an overlay for the id it is
 * started with, and FittingScreen shows a photo under a cycling set of overlay images that it can
 * save or share. open() starts the camera screen with the extras it reads. fitting() writes a
 * black 120x160 JPEG to the cache and starts FittingScreen with it and three overlay URLs. Loading
 * runs in the background, so the tests poll with Wait.until before asserting; toasts carry both
 * server errors and the saved file's path.
 */
package com.welvoza.iiyh.vfitting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.welvoza.iiyh.Offline;
import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VirtualFittingTest {
    /**
     * Every overlay URL the tests send or expect starts with this image-service prefix; the name
     * parameter picks the image.
     */
    private static final String IMG = "http://content-service.example/iiyh-3.1/services/image?name=";

    private static CameraTextureScreen open(String id) {
        Intent i = new Intent().putExtra("id", id).putExtra("title", "Glasses").putExtra("desc", "Try").putExtra("ar", true);
        return Robolectric.buildActivity(CameraTextureScreen.class, i).setup().get();
    }

    @Test
    public void loadsOverlayThenOpensFitting() throws Exception {
        CameraTextureScreen screen = open("vf-glasses");
        View capture = screen.findViewById(R.id.capture);
        // A visible capture button is the sign that the overlay finished loading.
        Wait.until(() -> capture.getVisibility() == View.VISIBLE);
        ImageView overlay = (ImageView) screen.findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.getDrawable());
        screen.findViewById(R.id.capture_ok).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FittingScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("Glasses", next.getStringExtra("title"));
        // The "array" extra is a JSON string of objects, each holding one "image" URL.
        JSONArray images = new JSONArray(next.getStringExtra("array"));
        assertEquals(3, images.length());
        assertEquals(IMG + "overlay-glasses-round", images.getJSONObject(0).getString("image"));
    }

    @Test
    public void unknownIdToastsServerMessage() {
        CameraTextureScreen screen = open("nope");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Content not found", ShadowToast.getTextOfLatestToast());
        // After a failed load the capture button stays invisible, so no fitting can be opened.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.capture).getVisibility());
    }

    @Test
    public void withoutNetworkItSaysSo() throws Exception {
        try (Offline offline = new Offline()) {
            CameraTextureScreen screen = open("vf-glasses");
            Wait.until(() -> "Internal Error".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, screen.findViewById(R.id.progress_layout).getVisibility());
        }
    }

    @Test
    public void shareBeforeAnOverlayLoadedDoesNothing() throws Exception {
        // A path of "none" and an empty array leave nothing to share, so the click must start no
        // activity.
        Intent i = new Intent().putExtra("path", "none").putExtra("title", "Glasses").putExtra("array", "[]");
        FittingScreen screen = Robolectric.buildActivity(FittingScreen.class, i).setup().get();
        screen.findViewById(R.id.share_image).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static FittingScreen fitting() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A new BufferedImage has all pixels zero, so the photo is black and 3:4 portrait.
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        JSONArray images = new JSONArray();
        for (String name : new String[] {"round", "aviator", "cateye"}) {
            images.put(new JSONObject().put("image", IMG + "overlay-glasses-" + name));
        }
        Intent i = new Intent().putExtra("path", photo.getPath()).putExtra("title", "Glasses").putExtra("array", images.toString());
        FittingScreen screen = Robolectric.buildActivity(FittingScreen.class, i).setup().get();
        Wait.until(() -> ((ImageView) screen.findViewById(R.id.overlay)).getDrawable() != null);
        return screen;
    }

    @Test
    public void nextAndBeforeCycle() throws Exception {
        FittingScreen screen = fitting();
        // after steps the index 0 to 1 to 2 and then wraps to 0; before, pressed at 0, wraps back
        // to the last index, 2.
        for (int want : new int[] {1, 2, 0}) {
            screen.findViewById(R.id.after).performClick();
            assertEquals(want, screen.index);
        }
        screen.findViewById(R.id.before).performClick();
        assertEquals(2, screen.index);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOverlayShowsWhereTheSavedPictureHasIt() throws Exception {
        FittingScreen screen = fitting(); // a 3:4 photo, a 4:3 overlay
        shadowOf(Looper.getMainLooper()).idle();
        ImageView photo = (ImageView) screen.findViewById(R.id.result);
        ImageView over = (ImageView) screen.findViewById(R.id.overlay);
        RectF photoShown = shown(photo);
        RectF overShown = shown(over);
        // Window pixels per photo pixel: a photo shown 360 wide gives 3, so an overlay edge 90
        // window pixels right of the photo's left lands at photo x 30.
        float scale = photoShown.width() / 120;
        RectF onScreen = new RectF((overShown.left - photoShown.left) / scale, (overShown.top - photoShown.top) / scale,
                (overShown.right - photoShown.left) / scale, (overShown.bottom - photoShown.top) / scale);

        screen.findViewById(R.id.save_image).performClick();
        // Dropping the 30 characters of "Picture saved successfully to " leaves the saved file's
        // path.
        BufferedImage saved = ImageIO.read(new File(ShadowToast.getTextOfLatestToast().substring(30)));
        // the photo is black: the overlay is what is not
        int bottom = 0, right = 0;
        while (bottom < saved.getHeight() && lit(saved.getRGB(60, bottom))) bottom++;
        while (right < saved.getWidth() && lit(saved.getRGB(right, 10))) right++;
        // The scans down column 60 and along row 10 stop at the first dark pixel, giving the
        // overlay's bottom and right edges in the saved picture; a lit corner at 0,0 shows the
        // overlay starts at the origin.
        assertTrue(lit(saved.getRGB(0, 0)));
        assertEquals(0, onScreen.left, 1);
        assertEquals(0, onScreen.top, 1);
        // The tolerances of 1 and 2 pixels absorb rounding from scaling and JPEG softening at the
        // edges.
        assertEquals(right, onScreen.right, 2);
        assertEquals(bottom, onScreen.bottom, 2);
    }

    /** Where the view shows its image, in the window. */
    private static RectF shown(ImageView v) {
        // Drawable bounds mapped through the image matrix give the shown rectangle within the
        // padded content area; adding the window position and the padding moves it into window
        // coordinates.
        RectF r = new RectF(v.getDrawable().getBounds());
        v.getImageMatrix().mapRect(r);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        r.offset(at[0] + v.getPaddingLeft(), at[1] + v.getPaddingTop());
        return r;
    }

    private static boolean lit(int rgb) {
        // A pixel counts as lit when its three channels sum above 40 of a possible 765, a margin
        // that keeps JPEG noise on the black photo counted as dark.
        return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) > 40;
    }

    @Test
    public void savesAndShares() throws Exception {
        FittingScreen screen = fitting();
        screen.findViewById(R.id.save_image).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Picture saved successfully to "));
        File saved = new File(toast.substring(30));
        assertTrue(saved.getParent().endsWith("Pictures/iiyh"));
        // 0xD8 as a signed Java byte is 216 - 256 = -40.
        assertEquals(-40, Files.readAllBytes(saved.toPath())[1]); // JPEG: FF D8

        screen.findViewById(R.id.share_image).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent under EXTRA_INTENT, and its stream is a FileProvider
        // content URI rather than the saved file's path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.welvoza.iiyh.fileprovider/shared_images/image.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
