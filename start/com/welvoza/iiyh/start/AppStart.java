/*
 * Boots the app as a launcher would and reports on it. SplashScreen is set up, the intent it
 * starts is caught by polling, and MainScreen is built from that same intent. Once the list's
 * adapter is set, each row is created and bound by hand so its title and description can be
 * printed. A bitmap of the decor view is then drawn and written out as a PNG.
 */
package com.welvoza.iiyh.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;
import com.welvoza.iiyh.taiwan.activity.MainScreen;
import com.welvoza.iiyh.taiwan.activity.SplashScreen;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, under Robolectric, against the backend stand-in: the
 * splash screen, then the main screen it opens. Prints what the main screen lists and saves a
 * picture of it to target/main-screen.png where native graphics draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Intent[] next = new Intent[1];
        // A one-slot array lets the lambda store the intent it polls for, since a captured local
        // must be effectively final.
        Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        System.out.println("SplashScreen opened " + next[0].getComponent().getShortClassName());

        MainScreen main = Robolectric.buildActivity(MainScreen.class, next[0]).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null);
        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println("MainScreen lists " + adapter.getItemCount() + " items:");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound directly on the adapter, so items that are not laid out
            // on screen print too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView title = (TextView) row.itemView.findViewById(R.id.list_title);
            TextView desc = (TextView) row.itemView.findViewById(R.id.list_shortdesc);
            // A row without list_title is read as the sponsor layout, and its title and button
            // text are printed instead.
            if (title == null) {
                title = (TextView) row.itemView.findViewById(R.id.sponsor_title);
                desc = (TextView) row.itemView.findViewById(R.id.sponsor_button_text);
            }
            System.out.println("  " + (i + 1) + ". " + title.getText() + " - " + desc.getText());
        }
        Thread.sleep(500);
        Wait.until(() -> true);

        // Throwable is caught so that a failed draw or write only prints, and the run still
        // passes; one case is createBitmap's IllegalArgumentException for a zero-size view.
        try {
            View screen = main.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream("target/main-screen.png");
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Saved target/main-screen.png");
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }
}
