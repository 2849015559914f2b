/*
 * Feeds a grid of media-store items to an AdapterView for MultiMediaSelectorActivity. getView
 * binds each cell's thumbnail through Glide, a file-size label and a checkbox. Checking a box
 * writes the state into that item in the shared list and also reports the item's id and path to
 * the activity, so both keep the same selection. onDestory empties Glide's memory cache and clears
 * its disk cache on a background thread.
 */
package com.simple.apps.gif.editor.adapter;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.activity.MultiMediaSelectorActivity;
import com.simple.apps.gif.editor.util.DisplayUtil;
import com.simple.apps.gif.editor.util.FileUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;

import java.util.ArrayList;

public class MediaStoreAdapter extends BaseAdapter {
    public static String TAG = "MediaStoreAdapter";

    /**
     * Held by reference, so the checked flags set here live on the caller's items and getCount and
     * getView always read the current list.
     */
    public ArrayList<MediaStoreItem> items;
    private MultiMediaSelectorActivity activity;

    public MediaStoreAdapter(MultiMediaSelectorActivity activity, ArrayList<MediaStoreItem> items) {
        this.activity = activity;
        this.items = items;

        // Glide.get returns the app-wide Glide instance, so the higher memory budget applies to
        // every Glide load, not just this grid.
        Glide.get(activity).setMemoryCategory(MemoryCategory.HIGH);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;

        // Cells are recycled: a new cell is inflated and its child views cached in a ViewHolder
        // tag, and later calls reuse that tag instead of searching again.
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.item_grid_media, parent, false);
            holder = new ViewHolder();
            holder.img = v.findViewById(R.id.img);
            holder.txt = v.findViewById(R.id.txt);
            holder.chk = v.findViewById(R.id.chk);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        MediaStoreItem item = items.get(position);
        // Source order: the thumbnail URI, then the item URI; the path string built below is used
        // only when both are null.
        Object thumbUri = item.getThumbUri();
        if (thumbUri == null) {
            thumbUri = item.getUri();
        }
        // Path order: the thumbnail path, then the full file path.
        String loadUri = item.getThumbPath();
        if (TextUtils.isEmpty(loadUri)) {
            loadUri = item.getFilePath();
        }
        // plain paths are turned into file URIs
        if (loadUri.startsWith("http") || loadUri.startsWith("file") || loadUri.startsWith("content") || loadUri.startsWith("assets") || loadUri.startsWith("drawable")) {
        } else {
            loadUri = "file://" + loadUri;
        }
        thumbUri = thumbUri == null ? loadUri : thumbUri;
        RequestBuilder<Drawable> request_builder = Glide.with(activity).load(thumbUri).placeholder(R.drawable.empty);
        request_builder = request_builder.centerCrop();
        request_builder = request_builder.skipMemoryCache(false);
        request_builder = request_builder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        request_builder.into(holder.img);

        // set size
        Point size = DisplayUtil.getScreenSize(activity);
        // Height is a third of the screen width, so a 1080 px wide screen gives 360 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size.x / 3);
        holder.img.setLayoutParams(lp);

        // The row position is kept on the checkbox so the listener reads the row the view is bound
        // to now, since recycled cells move between rows.
        holder.chk.setTag(position);
        // Detaching the listener before setChecked stops the previous row's listener from firing
        // while the box is restored to this item's state.
        holder.chk.setOnCheckedChangeListener(null);
        holder.chk.setChecked(item.isChecked());
        holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (Integer) buttonView.getTag();
                setChecked(position, isChecked);

                if (activity != null) {
                    // The activity is told the id and file path rather than the position.
                    activity.setChecked(item.getId(), item.getFilePath(), isChecked);
                }
            }
        });

        long fileSize = item.getFileSize();
        holder.txt.setText(FileUtil.getReadableFileSize(fileSize));

        return v;
    }

    /**
     * A null or empty list is ignored; otherwise position must lie within the list.
     */
    public void setChecked(int position, boolean isCheck) {
        if (items != null && items.size() > 0) {
            items.get(position).setChecked(isCheck);
        }
    }

    /**
     * clearMemory runs on the calling thread, while clearDiskCache runs on a new thread because
     * Glide does not allow it on the main thread.
     */
    public void onDestory() {
        Glide.get(activity).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(activity).clearDiskCache();
            }
        }).start();
    }

    private class ViewHolder {
        ImageView img;
        TextView txt;
        CheckBox chk;
    }

    /**
     * Only the reference is swapped; the grid shows the new list on its next refresh.
     */
    public void setInfoList(ArrayList<MediaStoreItem> list) {
        this.items = list;
    }
}
