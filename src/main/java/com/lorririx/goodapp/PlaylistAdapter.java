/*
 * Feeds a RecyclerView from a Playlist: getItemCount and onBindViewHolder read the current
 * playlist, and setPlaylist swaps it and rebinds every row. Each row holder gets its click and
 * context-menu listeners once, in onCreateViewHolder. Those listeners pass the row's adapter
 * position to the two callbacks given at construction. A null playlist shows as an empty list.
 */
package com.lorririx.goodapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout (row_title, row_description). A tap on a
 * row calls onTrackSelected, a long press opens the context menu through onCreateTrackMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Layout resource inflated for every row; it must contain row_title and row_description, which
	 * RowHolder looks up.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, as the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	public Object getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at tap time rather than captured here, since a holder is
				// reused for other rows; it is RecyclerView.NO_POSITION (-1) when the row has
				// none.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is not null here: with no playlist getItemCount returns 0, so no row is bound.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		holder.description.setText(item != null ? item.description : null);
	}
}
