/*
 * Binds a Playlist's rows to RecyclerView rows inflated from a caller-given layout, showing title,
 * description and a state icon. Taps and long presses go to the two listeners with the row's
 * adapter position. The playlist may be null, which shows no rows, and setPlaylist swaps it. The
 * highlight and marker come from the playlist's currentIndex and playerState at bind time, so they
 * change on screen only when rows are bound again.
 */
package com.alneza.zik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's RecyclerView. The current row is activated and carries a
 * playing or paused marker; rows are redrawn on every state change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        /** Called with the tapped row's position; negative positions are ignored by callers. */
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        /** Called on a long press with the row's position (-1 when unknown). */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three views once per inflated row, so the row layout must hold views with ids
     * title, description and state_icon of these types.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            stateIcon = (ImageView) row.findViewById(R.id.state_icon);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * Layout resource inflated once per holder.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Swaps in a new playlist (null allowed) and redraws. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout params but does not attach, since RecyclerView
        // attaches rows itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // Listeners are set once per holder and read the position when the event fires, because a
        // holder is reused for other rows. getAdapterPosition gives -1 while an update is pending.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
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
        // Called only for positions below getItemCount, which is 0 without a playlist, so playlist
        // and item are non-null here.
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the track_has_no_title string.
        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        holder.description.setText(item.description);
        boolean current = position == playlist.getCurrentIndex();
        // Set on every bind so that a reused holder loses an old highlight.
        holder.itemView.setActivated(current);
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            holder.stateIcon.setImageResource(R.drawable.ic_play);
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.stateIcon.setImageResource(R.drawable.ic_pause);
        } else {
            // Clears any marker a recycled holder last showed; other rows and other states show
            // none.
            holder.stateIcon.setImageDrawable(null);
        }
    }
}
