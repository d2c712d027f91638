/*
 * Adapts a Playlist, which may be swapped or null, to RecyclerView rows: row count and items come
 * straight from the current playlist, each holder is inflated once with its click and long-press
 * listeners, and binding only copies the item's title and description into the row's text views.
 * The listeners read the holder's position when the event fires, not when the row was created.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout given to the constructor: the
 * title in R.id.row_title and the description in R.id.row_description. A tap reports the row's
 * position to the TrackClickListener; a long press opens a context menu that the
 * TrackContextListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    /** Told when a row is tapped. */
    public interface TrackClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface TrackContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the two text views once per inflated row; either is null when the row layout lacks
     * that id, which onBindViewHolder checks before writing.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView keeps showing rows of the previous playlist; every
        // row is rebound.
        notifyDataSetChanged();
    }

    /** Returns the track at the position, null when out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are built for it.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so a row moved after binding reports where it
                // is now; during a pending layout it can be RecyclerView.NO_POSITION (-1), and
                // that value reaches the listener unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item, as when the playlist is null or the position is out of range, clears the
        // texts rather than leaving a recycled row's old values.
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
    }
}
