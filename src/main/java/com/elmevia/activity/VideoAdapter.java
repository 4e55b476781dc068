/*
 * Lists the picker's videos in a grid under a fixed first row. setItems swaps in the list that the
 * loader produced and redraws everything. Position 0 is always the header, so each video sits one
 * place later than its index in the list. Binding a video cell builds its thumbnail, writes its
 * length as minutes and seconds, and sets a tap that hands the file's Uri to
 * VideoRecorderActivity.
 */
package com.elmevia.activity;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.oagiq.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The picker's grid: a full-width first row, then one cell per video. A tap opens the recorder
 * with that video.
 */
final class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_VIDEO = 1;

    /**
     * Starts empty so the grid can show the header alone before any load finishes.
     */
    private List<VideoItem> items = new ArrayList<>();

    /**
     * The raw List is stored as it is, so its elements must be VideoItem objects or
     * onBindViewHolder fails when it reads them.
     */
    void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds one for the header row, so an empty list still gives a count of 1.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_video_header : R.layout.item_video;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            return;
        }
        // Takes one off the position because of the header: position 3 shows items.get(2).
        final VideoItem item = items.get(position - 1);
        ImageView thumbnail = holder.itemView.findViewById(R.id.video_thumbnail);
        // The thumbnail is decoded from the file on every bind, on the thread that binds; a null
        // result shows the placeholder.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageResource(R.drawable.video_thumbnail_placeholder);
        }
        // Whole seconds, rounded down: 125900 ms gives 125 s, shown as "2:05".
        long seconds = item.duration / 1000;
        TextView duration = holder.itemView.findViewById(R.id.video_duration);
        duration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        holder.itemView.setOnClickListener(v ->
                VideoRecorderActivity.startWithUri(v.getContext(), Uri.fromFile(new File(item.path))));
    }
}
