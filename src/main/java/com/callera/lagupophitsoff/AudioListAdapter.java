/*
 * Binds each row of a RecyclerView to one track of the current Playlist and hands taps and long
 * presses back to the screen by adapter position. The title and description come from the
 * AudioItem. The cache line is looked up at bind time in the player's audio cache index, so a row
 * shows the download state as of its last bind. The highlight comes from the playlist's current
 * index. setPlaylist swaps the whole list and rebinds every row.
 */
package com.callera.lagupophitsoff;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the state of its
 * audio cache entry when it has one; the current track is highlighted. A tap and a long press are handed to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of a tapped row, read when the tap happens.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill the context menu of a long-pressed row, given that row's adapter
     * position.
     */
    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnCreateItemContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing is diffed, so every visible row is rebound against the new list.
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Bound only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String cacheStatus = cacheStatus(item.uri);
        holder.cacheStatus.setText(cacheStatus);
        // Rows are recycled, so visibility is set on every bind; GONE keeps a row with no cache
        // state from reserving space for the empty line.
        holder.cacheStatus.setVisibility(cacheStatus.isEmpty() ? View.GONE : View.VISIBLE);
        // Set on every bind for the same reason, or a recycled row would keep an earlier row's
        // highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    /** The state of the track's entry in the audio cache, or "" when there is nothing to show. */
    private String cacheStatus(String uri) {
        // With no cache index loaded, the empty record stands in; its status is NONE and
        // downloaded is false, so the method returns "".
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        CacheItem entry = cache != null ? cache.getItem(uri) : CacheItem.empty();
        // A downloaded file wins over any status; for example, a record that is downloaded but
        // marked ERROR still shows as downloaded.
        if (entry.downloaded) {
            return context.getString(R.string.cache_status_downloaded);
        }
        // Only these three statuses get a label; READY, PLAYING and the rest fall through to ""
        // and hide the line.
        switch (entry.status) {
            case QUEUED:
                return context.getString(R.string.cache_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case ERROR:
                return context.getString(R.string.cache_status_error);
            default:
                return "";
        }
    }

    /**
     * Looks up the row's three text views once and makes the row report its own taps and long
     * presses.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheStatus = (TextView) row.findViewById(R.id.cache_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than at bind time, so it follows items moved
            // since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // This runs while the long press builds the menu, so items the listener adds appear on
            // that menu.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
