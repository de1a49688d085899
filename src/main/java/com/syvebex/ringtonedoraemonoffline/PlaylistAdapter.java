/*
 * Feeds a RecyclerView from a Playlist that can be swapped at any time: the row count and getItem
 * read whichever playlist is current and treat a missing one as empty. Each row holder is inflated
 * once from the given layout and keeps the title's own colours, so binding can move a row between
 * the highlighted look and its default. Clicks and context-menu requests go to the two listeners
 * with the row's adapter position, and the caller looks the track up itself.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row each with its title and description. The current track's
 * title is bold in the theme's primary colour, with the player's state while it is not stopped.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while a row's context menu is being built, so the listener can add entries for the
     * track at that position.
     */
    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * Layout resource inflated for every row; it must hold the views with ids row_title and
     * row_description.
     */
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and it may be null, which getItemCount and getItem read
     * as no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false: the RecyclerView attaches the row itself, while the
        // parent still supplies the layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // 0 means no state suffix; it stays 0 for rows that are not current and for a current
        // track in any player state other than the three below.
        int stateText = 0;
        if (current) {
            switch (playlist.playerState) {
                case Playing:
                    stateText = R.string.row_playing;
                    break;
                case Paused:
                    stateText = R.string.row_paused;
                    break;
                case Preparing:
                    stateText = R.string.row_preparing;
                    break;
                default:
                    break;
            }
        }
        // For a current track that is playing, the row_title_state format gets the title and the
        // row_playing text as its two arguments; every other row shows the bare title.
        holder.title.setText(stateText != 0
                ? context.getString(R.string.row_title_state, item.title, context.getString(stateText))
                : item.title);
        // Typeface and colour are set on both branches because holders are recycled: a row that
        // was once current must lose its bold and primary colour when it is rebound.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.title.setTextColor(ThemeUtils.resolveColor(context, R.attr.colorPrimary));
        } else {
            // Restores the full colour list read when the holder was created, not a single colour.
            holder.title.setTextColor(holder.titleColors);
        }
        holder.description.setText(item.description);
    }

    /** A row: a click plays its track, a long press opens its context menu. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        /**
         * The title's colours as inflated, captured before any binding changes them.
         */
        final ColorStateList titleColors;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            titleColors = title.getTextColors();
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the adapter's data at the time of the
            // click, not the position it was bound at.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs when the row is long-pressed; the listener fills the menu.
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
