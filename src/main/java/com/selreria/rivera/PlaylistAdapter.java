/*
 * Feeds a RecyclerView from a Playlist that the screen can swap at any time through setPlaylist,
 * which rebinds all rows; with no playlist the list is empty. Click and context-menu listeners are
 * attached once per holder when it is created, and they pass the holder's position at event time
 * to the two callbacks the screen supplies. Binding reads the item and the current-track flag from
 * the playlist, and the download state from AudioCacheMap, which getStatusResId turns into a
 * label.
 */
package com.selreria.rivera;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, description and download state, with the current track marked. A
 * tap plays the row and a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final so setPlaylist can replace it; null is allowed and gives zero rows and null items.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at creation, because a
                // recycled holder shows different rows over time.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both the bold and the plain case are set, and the background is cleared with 0
        // (transparent), so a recycled view keeps no marking from the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track_background) : 0);
        int statusResId = getStatusResId(AudioCacheMap.lookup(item.uri));
        holder.status.setText(statusResId != 0 ? context.getString(statusResId) : "");
        // With no label the view is GONE, so the row takes no space for an empty status.
        holder.status.setVisibility(statusResId != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The download state the cache service keeps for the track, or 0 when there is none to show.
     */
    private static int getStatusResId(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        }
        // A finished download wins over the status field, so a downloaded item reports
        // status_downloaded whatever its status is.
        if (cacheItem.downloaded) {
            return R.string.status_downloaded;
        }
        switch (cacheItem.status) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case CANCELLED:
                return R.string.status_cancelled;
            case ERROR:
                return R.string.status_error;
            // Any status not listed above yields 0, so onBindViewHolder hides the label.
            default:
                return 0;
        }
    }

    /**
     * Finds the three text views once per inflated row, so binding does not search the layout
     * again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
