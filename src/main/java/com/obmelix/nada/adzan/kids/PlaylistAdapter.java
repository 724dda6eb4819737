/*
 * Shows a playlist's tracks as RecyclerView rows and keeps each row's cache label current while
 * the list is on a window. Once the adapter is attached to a RecyclerView, a window listener binds
 * the cache service and registers a receiver for the cache-loaded broadcast when the view reaches
 * a window, and undoes both when it leaves. The service connection, every cache status change and
 * the broadcast each redraw all rows. Row taps and long presses go to the listeners passed in, and
 * the context menu gets the screen's items before the playback and cache items built here.
 */
package com.obmelix.nada.adzan.kids;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a screen's playlist: title, description, the now-playing mark and the track's cache state
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Called with getAdapterPosition(), which can be RecyclerView.NO_POSITION (-1) while the row
     * is being updated.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null until the service connects and again after a disconnect or detach, so every read checks
     * it first.
     */
    private AudioCacheService cache;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout)
    {
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    // The rows show and offer each track's cache state while the list is on screen
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // A change to any one uri redraws every row, not only the row for that uri.
            cache.setListener(new CacheListener() {
                @Override
                public void onStatusChange(String uri, CacheItem.CacheState state)
                {
                    notifyDataSetChanged();
                }
            });
            // Rows bound before the connection showed no cache state; this redraw fills it in.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache = null;
        }
    };

    // The cache file can be read after the list has connected: the rows are drawn again once it has loaded
    private final BroadcastReceiver cacheLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            notifyDataSetChanged();
        }
    };

    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view)
        {
            view.getContext().bindService(new Intent(view.getContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The default category is added so the filter matches broadcasts sent with that
            // category.
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // From API 33 the receiver is registered as not exported; older versions instead
            // require senders to hold the permission named below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                view.getContext().registerReceiver(cacheLoadedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                view.getContext().registerReceiver(cacheLoadedReceiver, filter, "com.obmelix.nada.adzan.kids.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view)
        {
            // Pairs with the register and bind in onViewAttachedToWindow; Android throws
            // IllegalArgumentException when unregistering a receiver or unbinding a connection
            // that is not registered.
            view.getContext().unregisterReceiver(cacheLoadedReceiver);
            view.getContext().unbindService(cacheConnection);
            // Cleared here as well, because unbinding does not call onServiceDisconnected.
            cache = null;
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The view may already be on a window, in which case no attach event will come, so the
        // setup runs at once.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // The listener was just removed and will get no detach event, so the teardown runs now
        // while the view is still attached.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewDetachedFromWindow(recyclerView);
        }
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Returns null for a missing playlist or a bad index, such as -1 from a row that is being
        // updated.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the mark's space, so rows stay aligned.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // With no service or an unknown uri, the state is NONE and the label is empty; a
        // DOWNLOADING track shows "downloading".
        CacheItem.CacheState state = cache != null && cache.contains(item.uri) ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        holder.cacheState.setText(state == CacheItem.CacheState.NONE ? "" : state.name().toLowerCase());
    }

    // Adds the download, cache and playback items that fit the track's state after the screen's own items
    void addCacheItems(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The group id names the action and the item id carries the row position, so the menu
        // handler can find both the action and the track. The current track gets pause, stop and
        // seek when playing, or resume, stop and seek when paused; any other track gets play.
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_seek_to_start);
        } else if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_seek_to_start);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Live streams and tracks that can't be downloaded get no cache item.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
            // A queued or running download offers cancel; a complete cached copy offers delete;
            // anything else, including a partial copy or no service, offers download.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cache != null && cache.isCached(item.uri) && cache.getItem(item.uri).complete) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View nowPlaying;
        final TextView cacheState;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.track_name);
            description = (TextView) row.findViewById(R.id.track_description);
            nowPlaying = row.findViewById(R.id.now_playing);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The screen's own items are added first, so they come before the cache items in the
            // menu.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            addCacheItems(menu, getAdapterPosition());
        }
    }
}
