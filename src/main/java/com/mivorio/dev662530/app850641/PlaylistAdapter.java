package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each, and marks the current one while it plays or pauses. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutId) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** Null for a position the playlist does not hold. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null)
			return;
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		AudioService.PlaybackState state = playlist.playbackState;
		boolean current = playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped;
		holder.itemView.setActivated(current);
		holder.status.setImageResource(state == AudioService.PlaybackState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		holder.status.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title, description;
		final ImageView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (ImageView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onItemClick(getAdapterPosition());
		}

		/**
		 * Adds the download and playback entries that the screen's onContextItemSelected handles (group = action,
		 * item id = position; order 1 shows them below the screen's own), then lets the screen add its entries.
		 * Cancel (13) is left out: its handler needs a bound cache service.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			AudioItem item = getItem(position);
			if (item != null) {
				AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
				boolean cached = cache != null && cache.isCached(item.url);
				AudioService.PlaybackState state = playlist.playbackState;
				boolean current = playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped;
				if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
					menu.add(11, position, 1, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 1, R.string.audio_context_menu_download);
				}
				if (!current)
					menu.add(cached ? 15 : 14, position, 1, cached ? R.string.audio_context_menu_resume : R.string.audio_play);
				if (current && state == AudioService.PlaybackState.Playing)
					menu.add(16, position, 1, R.string.audio_pause);
				if (current && state != AudioService.PlaybackState.Preparing) {
					menu.add(17, position, 1, R.string.menu_stop);
					menu.add(18, position, 1, R.string.audio_context_menu_start_again);
				}
				if (cached)
					menu.add(19, position, 1, R.string.audio_context_menu_delete_download);
			}
			contextMenuListener.onCreateContextMenu(menu, position);
		}
	}
}
