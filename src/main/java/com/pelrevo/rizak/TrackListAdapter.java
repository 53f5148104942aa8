/*
 * Binds a playlist's items to rows and reports taps and context-menu builds back through two
 * listener interfaces. The playlist is read again on every bind and every menu build, so callers
 * change the rows by swapping it through setPlaylist, which rebinds everything. A null playlist
 * gives an empty list. Each row's position is looked up when the event happens, not when the row
 * was bound. Each context menu item carries its action as the group id and the row index as the
 * item id, so one selection handler can decode both.
 */
package com.pelrevo.rizak;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track's title in bold.
 * A tap reports the row's index; a long press opens the row's context menu with the play, pause,
 * stop, reset-position and download actions, then lets the menu listener add its own.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    /**
     * Gets the row's adapter position at the time of the tap; it is not called when the row has no
     * position or no listener was given.
     */
    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    /**
     * Called last while a row's menu is built, after the adapter's own items, and even when the
     * playlist is null or has no item at that index, so it may add items for a row without a
     * track.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /** Context menu group ids; onContextItemSelected reads the action from the group and the track index from the item id. */
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    /**
     * MENU_PLAY and MENU_RESET_POSITION go on every row that has an item; MENU_PAUSE and MENU_STOP
     * only on the current track's row; the other four only on cacheable items.
     */
    static final int MENU_PLAY = 14;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESET_POSITION = 18;
    static final int MENU_DELETE_CACHED_FILE = 19;

    /**
     * Outside code reads this field directly; assigning it here instead of through setPlaylist
     * leaves the shown rows unchanged until something else rebinds them.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    /**
     * Either listener may be null; each is checked before every call.
     */
    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full data-set change rebinds every row, which also moves the bold title to the new
        // current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist yields zero rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here, because the RecyclerView attaches rows itself; the
        // parent only supplies the layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A missing item binds as null title and description, so a recycled row shows no stale
        // text.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.title.setText(title);
        // The typeface is set on every bind, so a recycled row that was bold goes back to normal
        // when it no longer shows the current track.
        holder.title.setTypeface(null, playlist != null && playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // A null or empty description is hidden with GONE, so the row collapses to its title
        // instead of keeping an empty line.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time so a row moved since binding still reports its current index;
            // NO_POSITION means the row is being removed or not yet laid out.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onTrackClicked(index);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // No menu at all, not even the listener's items, for a row without a position.
            if (index == RecyclerView.NO_POSITION)
                return;
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            if (item != null) {
                // The row index rides in the item id and the action in the group id; every order
                // is 0, so items appear in the order added.
                menu.add(MENU_PLAY, index, 0, R.string.play);
                if (playlist.isCurrentIndex(index)) {
                    menu.add(MENU_PAUSE, index, 0, R.string.pause);
                    menu.add(MENU_STOP, index, 0, R.string.stop);
                }
                menu.add(MENU_RESET_POSITION, index, 0, R.string.audio_context_menu_reset_position);
                if (item.isCacheable()) {
                    menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(MENU_DELETE_CACHED_FILE, index, 0, R.string.audio_context_menu_delete_cached_file);
                }
            }
            if (menuListener != null)
                menuListener.onCreateTrackMenu(menu, index);
        }
    }
}
