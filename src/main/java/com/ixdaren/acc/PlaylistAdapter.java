/*
 * Binds each Playlist position to a row inflated from the given layout, showing title and
 * description, and shows the playback state name only on the row at the current index. Clicks and
 * context-menu requests pass the holder's adapter position at the time of the event, not the
 * position it was bound at, so they stay right after rows move. setPlaylist swaps the whole list
 * and redraws every row; with no playlist the adapter reports zero rows.
 */
package com.ixdaren.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description; the current row also shows its play state.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.row_title);
            descriptionView = view.findViewById(R.id.row_description);
            stateView = view.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                    Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is
                // pending, and the listener receives it unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press opens the row's context menu; its items reach the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so playlist is non-null here and
        // the item exists.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // isCurrentIndex is false for every row while the current index is -1, so no state is
        // shown before a track is chosen.
        if (playlist.isCurrentIndex(position)) {
            holder.stateView.setText(playlist.playbackState.name());
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so GONE is set again here; otherwise a row that was once
            // current would keep its state label.
            holder.stateView.setVisibility(View.GONE);
        }
    }
}
