/*
 * Grid screen that lists device videos for picking. onResume starts a VideoLoader on an io thread
 * and, back on the main thread, hands the items to VideoAdapter or shows the no-video layout.
 * onPause cancels a running load, so each resume starts a fresh one. Position 0 spans the whole
 * row and each other position takes one of four columns. The back and tutorial buttons and the
 * hardware back key each report an ActivityEvent.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore.Video.VideoColumns;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.elmevia.report.event.ActivityEvent;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.baselib.ui.GridSpacingDecoration;
import com.elmevia.oagiq.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public final class VideoPickerActivity extends AbsActivity implements View.OnClickListener {
    /**
     * Duration bounds in milliseconds: 1000 and 16000.
     */
    public static final long MIN_DURATION = TimeUnit.SECONDS.toMillis(1);
    public static final long MAX_DURATION = TimeUnit.SECONDS.toMillis(16);
    /**
     * Columns for a MediaStore video query: id, title, duration, file path and date taken.
     */
    public static final String[] PROJECTION = new String[]{
            VideoColumns._ID,
            VideoColumns.TITLE,
            VideoColumns.DURATION,
            VideoColumns.DATA,
            VideoColumns.DATE_TAKEN,
    };

    private GridLayoutManager layoutManager;
    private VideoAdapter adapter;
    private Disposable loadSubscription;

    private RecyclerView videoList;
    private View backButton;
    private View tutorialButton;
    private View noVideoLayout;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), VideoPickerActivity.class.getName());
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_picker);

        backButton = findViewById(R.id.back_btn);
        tutorialButton = findViewById(R.id.tutorial_btn);
        videoList = findViewById(R.id.video_list);

        backButton.setOnClickListener(this);
        tutorialButton.setOnClickListener(this);

        // Four columns; the span lookup below widens position 0 to all of them.
        layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reading the span count from the manager keeps position 0 full width if the
                // column count changes.
                return position == 0 ? layoutManager.getSpanCount() : 1;
            }
        });

        adapter = new VideoAdapter();

        videoList.setLayoutManager(layoutManager);
        videoList.setAdapter(adapter);

        // Spacing of 2.5 dp, converted to pixels, between grid cells.
        videoList.addItemDecoration(new GridSpacingDecoration(DisplayUtil.dpToPx(2.5f)));

        noVideoLayout = findViewById(R.id.no_video_found_layout);
        // The empty layout stays hidden until a load finishes with no items.
        noVideoLayout.setVisibility(View.GONE);

        ActivityEvent event = new ActivityEvent();
        event.action = 1;
        event.report();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:

                // The on-screen back reports action 2 before running back handling; the hardware
                // back key reports action 3 in onKeyUp.
                ActivityEvent event = new ActivityEvent();
                event.action = 2;
                event.report();

                onBackPressed();
                break;

            case R.id.tutorial_btn: {
                TutorialActivity.start(this);

                ActivityEvent tutorialEvent = new ActivityEvent();
                tutorialEvent.action = 12;
                tutorialEvent.report();
                break;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityEvent backEvent = new ActivityEvent();
            backEvent.action = 3;
            backEvent.report();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Orders items newest first by dateTaken: 200 against 100 gives -1, so the item taken at 200
     * sorts earlier; equal dates give 0.
     */
    static final int compareDescending(VideoItem item1, VideoItem item2) {
        if (item1.dateTaken == item2.dateTaken) {
            return 0;
        } else if (item1.dateTaken > item2.dateTaken) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A load starts only when none is running, so a resume during a live load does not start a
        // second one.
        if (loadSubscription == null || loadSubscription.isDisposed()) {
            loadSubscription = Single.create(new VideoLoader(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((videoItems, throwable) -> {
                        // The progress bar hides on both outcomes; an error arrives with null
                        // items and so shows the no-video layout.
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        // Items go to the adapter only when there is at least one.
                        if (videoItems != null && videoItems.size() > 0) {
                            if (videoList != null && adapter != null) {
                                adapter.setItems(videoItems);
                                videoList.setVisibility(View.VISIBLE);
                                noVideoLayout.setVisibility(View.GONE);
                            }
                        } else {
                            if (videoList != null) {
                                videoList.setVisibility(View.GONE);
                                noVideoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disposing drops a result that would arrive after the pause, and nulling the field lets
        // the next onResume load again.
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
    }
}
