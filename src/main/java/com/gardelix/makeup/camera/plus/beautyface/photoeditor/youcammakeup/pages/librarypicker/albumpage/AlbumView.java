/*
 * Vertical album list that owns its adapter and turns a tapped row into a request to the library
 * fragment. Both constructors call init, which sets a vertical linear layout, a thin divider
 * decoration and an adapter with stable ids. In the layout editor init returns early and leaves
 * the adapter null. setLibraryViewFragment must be called before any row is tapped, and
 * reloadAlbums asks the adapter to query the albums again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryViewFragment;

public final class AlbumView extends RecyclerView {
    /** The fragment that opens the album the user clicked */
    private LibraryViewFragment libraryFragment;

    /** Album view adapter */
    private AlbumViewAdapter albumAdapter;

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // Layout-editor previews skip all setup, so no adapter exists and reloadAlbums then does
        // nothing.
        if (isInEditMode()) {
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        addItemDecoration(new AlbumViewAdapter.ItemSpacingDecoration(R.dimen.t1dp));

        albumAdapter = new AlbumViewAdapter(context);
        // Stable ids come from each album's id through getItemId, so RecyclerView can keep rows
        // matched to albums across reloads.
        albumAdapter.setHasStableIds(true);
        setAdapter(albumAdapter);

        albumAdapter.setOnItemClickListener(new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                AlbumItem albumItem = albumAdapter.getAlbum(position);

                // The sample album opens through its own fragment call; any other album opens by
                // its id, passing true.
                if (albumItem.isSample()) {
                    libraryFragment.openSampleAlbum();
                } else {
                    long albumId = albumItem.getAlbumId();
                    libraryFragment.openAlbum(albumId, true);
                }
            }
        });
    }

    public void setLibraryViewFragment(LibraryViewFragment fragment) {
        libraryFragment = fragment;
    }

    public void reloadAlbums() {
        if (albumAdapter != null) {
            albumAdapter.loadAlbums();
        }
    }
}
