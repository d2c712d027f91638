package com.cyvetra.mlringtoneoffilelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void formatsPositionAsMinutesAndSeconds() {
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("12:00", TimeFormatter.format(720000));
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void adapterShowsOneRowPerTrackAndReportsTapAndContextMenuPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("screen", "Ringtones")
                .addTracks(new String[] {"a.ogg", "b.ogg"}, new String[] {"One", "Two"},
                        new String[] {"first", "second"}, new String[] {"asset", "asset"})
                .build();
        final List<String> calls = new ArrayList<String>();
        TrackListAdapter adapter = new TrackListAdapter(activity,
                position -> calls.add("tap " + position),
                (menu, position) -> calls.add("menu " + position),
                playlist, R.layout.audio_list_row_audio358622);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("second", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertNull(adapter.getItem(2));

        row.performClick();
        row.performLongClick();
        assertEquals(Arrays.asList("tap 1", "menu 1"), calls);
    }

    @Test
    public void blinksTwiceASecondUntilStoppedAndStartTwiceDoesNotBlinkFaster() {
        final int[] runs = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs[0]);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs[0]);
    }

    @Test
    public void requestCodesAreDistinct() {
        assertNotEquals(RequestCodes.next(), RequestCodes.next());
    }
}
