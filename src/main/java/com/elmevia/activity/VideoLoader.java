/*
 * Queries the media store for videos and turns each row into a VideoItem. It keeps only rows whose
 * length lies in the picker's inclusive bounds, then sorts them with the picker's comparator. The
 * result is handed to the subscriber in a single onSuccess.
 */
package com.elmevia.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the device's videos whose length lies within the picker's bounds, newest first.
 */
final class VideoLoader implements SingleOnSubscribe<List> {
    private final Context context;

    VideoLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void subscribe(SingleEmitter<List> emitter) {
        List<VideoItem> items = new ArrayList<>();
        // The cursor is closed by try-with-resources; a null cursor gives an empty list rather
        // than an error.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoPickerActivity.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                VideoItem item = new VideoItem();
                // Columns are read by position, so VideoPickerActivity.PROJECTION must list id,
                // title, duration, path and date taken in that order.
                item.id = cursor.getLong(0);
                item.title = cursor.getString(1);
                item.duration = cursor.getLong(2);
                item.path = cursor.getString(3);
                item.dateTaken = cursor.getLong(4);
                // Both bounds are inclusive: a clip exactly MIN_DURATION or MAX_DURATION long is
                // kept.
                if (item.duration >= VideoPickerActivity.MIN_DURATION && item.duration <= VideoPickerActivity.MAX_DURATION) {
                    items.add(item);
                }
            }
        }
        Collections.sort(items, VideoPickerActivity::compareDescending);
        emitter.onSuccess(items);
    }
}
