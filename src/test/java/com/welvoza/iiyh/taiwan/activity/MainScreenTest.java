package com.welvoza.iiyh.taiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ViewSwitcher;

import com.welvoza.iiyh.Wait;
import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void splashStoresChannelAndOpensMainScreen() {
        final SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertEquals("YOUR_CHANNEL_ID", splash.getSharedPreferences("IIYH", 0).getString("channel_id", null));
        Wait.until(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertEquals(1, ((ViewSwitcher) splash.findViewById(R.id.switcher)).getDisplayedChild());
    }

    @Test
    public void mainScreenListsTheChannel() {
        RuntimeEnvironment.getApplication().getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();
        final MainScreen main = Robolectric.setupActivity(MainScreen.class);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview);
        Wait.until(() -> list.getAdapter() != null);
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
