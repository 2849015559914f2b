package com.simple.apps.gif.editor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.adapter.MediaStoreAdapter;
import com.simple.apps.gif.editor.util.CommonUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;

import java.util.ArrayList;

/**
 * The grid of the device's media shared by the photo and video selectors. Images (or only GIFs when
 * hasGIF is set) are listed, or videos for MultiVideoSelectorActivity.
 */
public abstract class MultiMediaSelectorActivity extends CommonActivity {

    // Set by MultiPhotoSelectorActivity before super.onCreate.
    public boolean hasGIF = false;
    // The list bound to the grid. The adapter keeps each item's checked flag on it.
    public ArrayList<MediaStoreItem> chckList = new ArrayList<MediaStoreItem>();
    private MediaStoreAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_media_selector);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GridView gridView = findViewById(R.id.gridView);
        adapter = new MediaStoreAdapter(this, chckList);
        gridView.setAdapter(adapter);

        onRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_menu, menu);
        // Kept so CommonActivity.onActivityResult can run discard again after request 113.
        setMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_discard) {
            final ArrayList<MediaStoreItem> checkedList = getCheckedList();
            if (checkedList.size() > 0) {
                confirm(R.string.popup_msg_discard, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            for (MediaStoreItem mItem : checkedList) {
                                MediaStoreUtil.delete(getApplicationContext(), getContentUri(), mItem.getFilePath());
                            }
                        } catch (SecurityException e) {
                            // The system refused: ask for folder access. CommonActivity.onActivityResult
                            // stores the grant and runs discard again, so the checks are kept.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 113);
                            return;
                        }
                        onRefresh();
                    }
                });
            }
            return true;
        }

        if (id == R.id.menu_file_share) {
            ArrayList<MediaStoreItem> checkedList = getCheckedList();
            if (checkedList.size() > 0) {
                CommonUtil.sendUris(this, this instanceof MultiVideoSelectorActivity ? "video/*" : "image/*", checkedList);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by MediaStoreAdapter when a cell's check box changes.
     */
    public void setChecked(long id, String path, boolean isChecked) {
        for (MediaStoreItem mItem : chckList) {
            if (mItem.getId() == id) {
                mItem.setChecked(isChecked);
            }
        }
    }

    /**
     * Reloads the grid from the media store. May be called from any thread; the work is posted to
     * the UI thread.
     */
    public void onRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chckList = MediaStoreUtil.getMediaStoreItems(getApplicationContext(), getContentUri(), hasGIF);
                adapter.setInfoList(chckList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private Uri getContentUri() {
        if (this instanceof MultiVideoSelectorActivity) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    private ArrayList<MediaStoreItem> getCheckedList() {
        ArrayList<MediaStoreItem> checkedList = new ArrayList<MediaStoreItem>();
        for (MediaStoreItem mItem : chckList) {
            if (mItem.isChecked()) {
                checkedList.add(mItem);
            }
        }
        return checkedList;
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.onDestory();
        }
        super.onDestroy();
    }
}
