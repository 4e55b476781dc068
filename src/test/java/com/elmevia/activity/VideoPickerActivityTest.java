package com.elmevia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.AppDriver;
import com.elmevia.oagiq.R;

import io.reactivex.Single;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPickerActivityTest {
    /** The device's media store: answers each query with the rows the test put in. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Columns follow VideoPickerActivity.PROJECTION; addVideo fills them in the order id,
         * title, duration, path, date taken.
         */
        final MatrixCursor rows = new MatrixCursor(VideoPickerActivity.PROJECTION);
        Uri queried;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Kept so a test can check which URI the picker queried.
            queried = uri;
            // The same cursor is returned on every query, so it is rewound to before the first row
            // to make each reader start from the top.
            rows.moveToPosition(-1);
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaStoreProvider store;

    @Rule
    public final TestRule process = AppDriver.newProcessRule();

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes media store queries made through the
        // content resolver to this provider.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private void addVideo(long id, long duration, long dateTaken) {
        // The path doubles as the file the recorder is later opened with, as
        // "/sdcard/DCIM/clip3.mp4" for id 3.
        store.rows.addRow(new Object[]{id, "clip" + id, duration, "/sdcard/DCIM/clip" + id + ".mp4", dateTaken});
    }

    /** Opens the picker from the main screen's import card and waits for its list. */
    private static ActivityController<VideoPickerActivity> openPicker() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = MainActivityTest.launchMain().get();
        main.findViewById(R.id.import_video_card).performClick();
        ActivityController<VideoPickerActivity> picker =
                Robolectric.buildActivity(VideoPickerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        View progress = picker.get().findViewById(R.id.progress_bar);
        // The progress bar going GONE marks the end of loading; await gives up after 5000 ms and
        // the assertion then fails.
        assertTrue(AppDriver.await(() -> progress.getVisibility() == View.GONE, 5000));
        return picker;
    }

    private static List<Long> load() {
        List<Long> ids = new ArrayList<>();
        // blockingGet runs the loader on this thread and returns its list, so the ids come out in
        // the loader's own order.
        for (Object item : Single.create(new VideoLoader(RuntimeEnvironment.getApplication())).blockingGet()) {
            ids.add(((VideoItem) item).id);
        }
        return ids;
    }

    @Test
    public void pickerShowsTheStoresShortVideosNewestFirstAndATapOpensTheRecorder() throws Exception {
        // The 500 ms clip is filtered out, leaving clip 3 (date 2,000,000) before clip 1 (date
        // 1,000,000) plus the header, so there are three children.
        addVideo(1, 5000, 1_000_000L);
        addVideo(2, 500, 3_000_000L);
        addVideo(3, 12000, 2_000_000L);
        ActivityController<VideoPickerActivity> controller = openPicker();
        VideoPickerActivity picker = controller.get();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, store.queried);
        RecyclerView grid = picker.findViewById(R.id.video_list);
        assertEquals(3, grid.getChildCount());
        View header = grid.getChildAt(0);
        View newest = grid.getChildAt(1);
        View older = grid.getChildAt(2);
        // The header spans the row above the cells, while the two cells share one row with the
        // newest on the left.
        assertTrue(header.getWidth() > 3 * newest.getWidth());
        assertTrue(header.getBottom() <= newest.getTop());
        assertEquals(newest.getTop(), older.getTop());
        assertTrue(newest.getRight() <= older.getLeft());
        // 12000 ms shows as "0:12", and 5000 ms as "0:05".
        assertEquals("0:12", ((TextView) newest.findViewById(R.id.video_duration)).getText().toString());
        assertEquals("0:05", ((TextView) older.findViewById(R.id.video_duration)).getText().toString());
        assertNotNull(((ImageView) newest.findViewById(R.id.video_thumbnail)).getDrawable());
        assertTrue(MainActivityTest.reported("ActivityEvent action=1"));

        newest.performClick();
        Intent recorder = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder's data is a file URI built from the clip's path column.
        assertEquals(Uri.parse("file:///sdcard/DCIM/clip3.mp4"), recorder.getData());

        addVideo(4, 1000, 4_000_000L);
        // Pausing and resuming makes the picker query again, picking up clip 4 as a third cell
        // after the header.
        controller.pause().resume();
        assertTrue(AppDriver.await(() -> grid.getChildCount() == 4, 5000));
    }

    @Test
    public void loaderKeepsDurationsWithinBothBoundsInclusive() {
        // 999 and 16001 fall outside the bounds, while 1000 and 16000 stay; clip 2 (date 3) comes
        // before clip 3 (date 2).
        addVideo(1, 999, 4);
        addVideo(2, 1000, 3);
        addVideo(3, 16000, 2);
        addVideo(4, 16001, 1);
        assertEquals(List.of(2L, 3L), load());
    }

    @Test
    public void loaderSortsNewestFirstAndKeepsTheStoresOrderForEqualDates() {
        long day = 24 * 60 * 60 * 1000L;
        long taken = 1_600_000_000_000L;
        addVideo(1, 5000, taken - 30 * day);
        addVideo(2, 5000, taken);
        addVideo(3, 5000, taken + 30 * day);
        addVideo(4, 5000, taken);
        // Clips 2 and 4 share a date, so the order is 3, then 2 and 4 as added, then 1.
        assertEquals(List.of(3L, 2L, 4L, 1L), load());
    }

    @Test
    public void anEmptyListShowsTheNoVideoLayout() throws Exception {
        // The one clip is shorter than 1000 ms, so the filtered list is empty.
        addVideo(1, 500, 1);
        VideoPickerActivity picker = openPicker().get();
        assertEquals(View.GONE, picker.findViewById(R.id.video_list).getVisibility());
        assertTrue(AppDriver.visibleTexts(picker).contains("No videos of 1 to 16 seconds found"));
    }
}
