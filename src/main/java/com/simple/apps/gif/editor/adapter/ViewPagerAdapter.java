/*
 * Shows a list of GIF items as ViewPager pages inside MainActivity and runs the page toolbar
 * actions: rotate, crop, save, share, and converting every item to MP4. Pages are inflated per
 * position and kept in views so that notifyDataSetChanged can rebind the live pages, and
 * setPrimaryItem keeps selectedIdx on the shown page, which the actions read. Rotation and MP4
 * conversion prepare the source on a worker thread, then start FFmpegUtil.execute on the UI
 * thread, with PROCESS_START and PROCESS_END messages to MainActivity's handler around the work.
 * The MP4 batch handles one item at a time, each onFinish starting the next.
 */
package com.simple.apps.gif.editor.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.activity.CommonActivity;
import com.simple.apps.gif.editor.activity.CropActivity;
import com.simple.apps.gif.editor.activity.MainActivity;
import com.simple.apps.gif.editor.util.AdmobUtil;
import com.simple.apps.gif.editor.util.CommonUtil;
import com.simple.apps.gif.editor.util.FFmpegUtil;
import com.simple.apps.gif.editor.util.FileUtil;
import com.simple.apps.gif.editor.util.StorageUtil;
import com.simple.apps.gif.editor.util.media.MediaScanUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;
import com.simple.apps.gif.editor.widget.GifMovieView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Live page views by position: filled in instantiateItem and removed in destroyItem, so it
     * holds only the pages the ViewPager currently keeps.
     */
    SparseArray<View> views = new SparseArray<View>();
    private Activity activity;
    private ArrayList<MediaStoreItem> items;
    /**
     * Updated by setPrimaryItem to the page on screen; rotate, crop, save, share and
     * getReplaceItems all act on this index.
     */
    public int selectedIdx;
    /**
     * Position of the item the MP4 batch is on, which also equals the number of items already
     * finished.
     */
    private int processingTotalCount;

    public ViewPagerAdapter(Activity activity, ArrayList<MediaStoreItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(ArrayList<MediaStoreItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Puts the crop result in place of the item at selectedIdx, changing the shared list itself
     * and returning it. With a null crop item or an empty list, the list comes back unchanged.
     */
    public ArrayList<MediaStoreItem> getReplaceItems(MediaStoreItem cropItem) {
        if (items != null && items.size() > 0) {
            if (cropItem != null) {
                items.remove(selectedIdx);
                items.add(selectedIdx, cropItem);
            }
        }
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        int resId = R.layout.recycle_view_items;
        View view = inflater.inflate(resId, collection, false);
        // The pager leaves adding the page to instantiateItem; returning the view itself lets
        // isViewFromObject match pages by identity.
        collection.addView(view);
        views.put(position, view);
        // A new holder is built on each call; it only looks up the page's child views and keeps no
        // state of its own.
        ViewPagerHolder holder = new ViewPagerHolder(view);

        setGif(holder, items.get(position));

        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        this.selectedIdx = position;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ViewPagerHolder holder = new ViewPagerHolder((View) view);
        setGif(holder, null);
        collection.removeView((View) view);
        // Dropping the key keeps notifyDataSetChanged from rebinding pages the pager has already
        // removed.
        views.remove(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getFilePath();
    }

    /**
     * Rebinds each live page to the item now at its position before the base refresh; each held
     * position must still exist in the new list.
     */
    @Override
    public void notifyDataSetChanged() {
        for (int i = 0; i < views.size(); i++) {
            int key = views.keyAt(i);
            View view = views.get(key);

            if (view != null) {
                ViewPagerHolder holder = new ViewPagerHolder(view);
                setGif(holder, items.get(key));
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Picks the item's stored MIME type, or one guessed from the file path, and loads only GIF
     * types into gifView (URI first, else the path), centered inside, skipping the memory cache.
     * Other types show a toast. A null item does nothing.
     */
    private void setGif(final ViewPagerHolder holder, final MediaStoreItem item) {
        if (item != null) {
            String mimeType = item.getMimeType();
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = FileUtil.getMimeTypeFromUrl(item.getFilePath());
            }
            if (mimeType.toLowerCase().contains("gif")) {
                Object uri = item.getUri();
                // A page layout without a GifImageView gets no image and no size label.
                if (holder.gifView == null) {
                    return;
                }

                RequestBuilder<Drawable> request_builder = Glide.with(activity).load(uri == null ? item.getFilePath() : uri).centerInside();
                request_builder = request_builder.skipMemoryCache(true);
                request_builder = request_builder.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                request_builder.into(holder.gifView);

                showSize(holder, item);
            } else {
                Toast.makeText(activity, R.string.popup_title_select_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the size label as "size / WxH / EXT", for example a 480 by 270 JPG ends in "/ 480X270
     * / JPEG". The label is hidden when no dimensions are found.
     */
    private void showSize(ViewPagerHolder holder, MediaStoreItem item) {
        TextView txtSize = holder.txtSize;

        Point imageSize = new Point(0, 0);
        if (item != null) {
            imageSize = MediaStoreUtil.getImageSize(activity, item);
        }
        // Dimensions of (0,0) mean the size lookup found nothing, so the label is hidden and the
        // rest is skipped.
        if (imageSize.equals(0, 0)) {
            txtSize.setVisibility(View.GONE);
            return;
        }
        // The extension comes from the path, else the display name, and if neither gives one, from
        // the item's URI.
        String filePath = item.getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            filePath = item.getDisplayName();
        }

        String ext = FileUtil.getFileExtensionFromUrl(filePath);
        if (TextUtils.isEmpty(ext)) {
            ext = MediaStoreUtil.getFileExtensionFromUri(activity, item.getUri());
        }
        // Upper-casing comes first, so "jpg" becomes "JPG" and then "JPEG".
        ext = ext.toUpperCase().replace("JPG", "JPEG");

        long sizeBytes = item.getFileSize();
        // A stored size of zero falls back to File.length on the path, which gives 0 again for a
        // missing file.
        if (sizeBytes == 0) {
            try {
                File f = new File(filePath);
                sizeBytes = f.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String size = FileUtil.getReadableFileSize(sizeBytes);

        final String text = String.format("%s / %sX%s / %s", size, imageSize.x, imageSize.y, ext);
        txtSize.setText(text);
        txtSize.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches a toolbar click by view id, always on the item at selectedIdx. An empty list or
     * an item without a file path ends the call at once, so every action needs a file path.
     */
    public void onItemClick(View view) {
        final int id = view.getId();

        if (items == null || items.size() == 0) {
            return;
        }
        final MediaStoreItem item = items.get(selectedIdx);
        if (item.getFilePath() == null) {
            return;
        }

        if (id == R.id.itemRotate) {
            // Rotation assumes the adapter lives in MainActivity; the cast fails in any other
            // activity.
            final MainActivity activity = (MainActivity) this.activity;
            // The page at the click: the user may swipe on while the rotation runs.
            final int index = selectedIdx;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Prepares the item's source on this worker thread; the item's temp path is
                    // then used as the FFmpeg input.
                    FFmpegUtil.setSourceMediaStoreItem(activity, item);
                    final String srcPath = item.getTempPath();
                    // The output is crop_<index>.gif, or crop_<index>_cropped.gif when that name
                    // is the source itself, so the command never writes over its own input.
                    final String desPath = getDesPath(srcPath, index);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A known frame rate becomes an fps=<n>, filter before transpose; an
                            // unknown one adds nothing.
                            String fps = MediaStoreUtil.getGifFPS(activity, srcPath);
                            fps = !TextUtils.isEmpty(fps) ? String.format(Locale.US, "fps=%s,", fps) : "";
                            // transpose=1 turns each frame 90 degrees clockwise, and the scale
                            // rounds both sides down to even numbers, for example 271x481 becomes
                            // 270x480. split sends one copy to palettegen and the other, with that
                            // palette, to paletteuse, so the palette is built from the rotated
                            // frames.
                            String command = String.format(Locale.US, "-y -i __SRC_PATH__ -vf %stranspose=1,format=yuv420p,scale=trunc(iw/2)*2:trunc(ih/2)*2:flags=lanczos:sws_dither=ed,split[a][b];[a]palettegen=stats_mode=diff[p];[b][p]paletteuse=dither=bayer:bayer_scale=3 -an -threads 0 -strict -2 %s", fps, desPath);

                            // The 100 ms delay posts the start message after this runnable
                            // returns; PROCESS_END is not sent on this path.
                            activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_START), 100);

                            FFmpegUtil.execute(activity, command, srcPath, null, new FFmpegUtil.FFmpegExecuteListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public boolean onFinish(boolean isCancel) {
                                    // On a run that was not cancelled, the page at the saved index
                                    // gets a new item holding only the output path, and
                                    // initDefault reloads the pager from itemList.
                                    if (!isCancel && activity.itemList != null && activity.itemList.size() > 0) {
                                        activity.itemList.remove(index);
                                        MediaStoreItem saveItem = new MediaStoreItem();
                                        saveItem.setFilePath(desPath);
                                        activity.itemList.add(index, saveItem);
                                        // The pages now show itemList, so earlier processed
                                        // results are no longer what save and share take.
                                        activity.tempList = null;
                                        activity.initDefault(activity.itemList);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The old source entry is removed from the images
                                                // collection on its own thread, after the list
                                                // already points at the rotated file.
                                                MediaStoreUtil.delete(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, srcPath);
                                            }
                                        }).start();
                                    }
                                    return false;
                                }

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    });
                }
            }).start();
        }

        if (id == R.id.itemCrop) {
            // Hands the crop screen the page index and item; results arrive under CROP_REQUEST.
            Intent intent = new Intent(activity, CropActivity.class);
            intent.putExtra(CropActivity.EXTRA_CROP_INDEX, selectedIdx);
            intent.putExtra(CropActivity.EXTRA_CROP_ITEM, item);
            activity.startActivityForResult(intent, CropActivity.CROP_REQUEST);
        }

        if (id == R.id.itemSave) {
            //save
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity == null) {
                return;
            }

            mainActivity.confirm(R.string.popup_msg_save_image, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The start message goes through the UI thread, while the
                                    // insert below runs on this worker thread.
                                    mainActivity.m_CommonHandler.sendMessageDelayed(Message.obtain(mainActivity.m_CommonHandler, CommonActivity.PROCESS_START), 100);
                                }
                            });
                            String filePath = CommonUtil.getFilePath(mainActivity, "gif");
                            // The insert's boolean result decides both the toast text and whether
                            // the ad may show.
                            final boolean isSucc = MediaStoreUtil.insert(mainActivity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item, filePath);

                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int msgId = isSucc ? R.string.toast_msg_save : R.string.toast_msg_save_fail;
                                    Toast.makeText(mainActivity, msgId, Toast.LENGTH_SHORT).show();
                                    mainActivity.m_CommonHandler.sendMessageDelayed(Message.obtain(mainActivity.m_CommonHandler, CommonActivity.PROCESS_END), 100);

                                    // The full-screen ad shows only after a successful save when
                                    // the pager holds exactly one item.
                                    if (isSucc && items != null && items.size() == 1) {
                                        AdmobUtil.showFullAdver(mainActivity);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        }

        if (id == R.id.itemShare) {
            //share
            CommonUtil.sendUris(activity, "image/*", item);
        }

        if (id == R.id.btnMovie) {
            //make movie
            if (items != null && items.size() > 0) {
                // Resets the counter and starts at item 0; each item's onFinish moves the batch
                // on.
                processingTotalCount = 0;
                processing(processingTotalCount);
            }
        }
    }

    private void processing(final int processingCount) {
        final MainActivity activity = (MainActivity) this.activity;
        // Only the first item sends PROCESS_START, so the progress stays up across the whole batch
        // until the last item ends it.
        if (processingCount == 0) {
            activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_START), 100);
        }

        final MediaStoreItem item = items.get(processingCount);

        new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegUtil.setSourceMediaStoreItem(activity, item);
                String srcPath = item.getTempPath();

                // convert the gif to mp4 over a black background
                final String desPath = getSavePath("mp4");

                MediaStoreUtil.getGifFPS(activity, srcPath);

                // scale2ref sizes the black colour source to the GIF, overlay with shortest=1
                // stops when the GIF ends, and the final scale rounds both sides to even numbers
                // for libx264. A keyframe is forced every second.
                String command = String.format(Locale.US, "-y -f gif -f lavfi -i color=000000 -i __SRC_PATH__ -y -filter_complex [0][1]scale2ref[bg][gif];[bg]setsar=1[bg];[bg][gif]overlay=shortest=1,scale=w=2*trunc(iw/2):h=2*trunc(ih/2) -c:v libx264 -preset ultrafast -force_key_frames expr:gte(t,n_forced*1) -slices 4 -an -threads 0 -strict -2 %s", desPath);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FFmpegUtil.execute(activity, command, srcPath, null, new FFmpegUtil.FFmpegExecuteListener() {
                            // Kept per listener, so each item starts as not failed; onFailure sets
                            // it and onFinish reads it.
                            boolean isFailure = false;

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public boolean onFinish(boolean isCancel) {
                                // A cancelled run stops the batch here: the counter does not
                                // advance and no next item starts.
                                if (!isCancel) {
                                    if (!isFailure) {
                                        // Below Android Q the output is scanned so it appears in
                                        // the gallery. From Q on, a new item with the output path
                                        // is inserted into the video collection on a worker
                                        // thread.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            new MediaScanUtil(activity, desPath);
                                        } else {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String filePath = CommonUtil.getFilePath(activity, "mp4");
                                                    MediaStoreItem item = new MediaStoreItem();
                                                    item.setFilePath(desPath);
                                                    MediaStoreUtil.insert(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item, filePath);
                                                }
                                            }).start();
                                        }
                                    }

                                    processingTotalCount++;
                                    // With 3 items, the counter reaches 3 after the third onFinish
                                    // and the batch closes. The toast then reflects only the last
                                    // item's isFailure, since each item has its own listener.
                                    if (processingTotalCount >= items.size()) {
                                        activity.isRunning = false;
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                            }
                                        }, 100);

                                        Toast.makeText(activity, isFailure ? R.string.toast_msg_save_video_fail : R.string.toast_msg_save_video, Toast.LENGTH_SHORT).show();
                                        AdmobUtil.showFullAdver(activity, false);
                                    } else {
                                        processing(processingTotalCount);
                                    }
                                }

                                return true;
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {
                                isFailure = true;
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Index 2 gives "<external files dir>/crop_2.gif".
     */
    public String getCropPath(int idx) {
        return getCropPath(String.valueOf(idx), "gif");
    }

    /**
     * If getExternalFilesDir throws, the path falls back to the Pictures folder on external
     * storage. Parent folders are created, and any failure is only printed.
     */
    public String getCropPath(String name, String ext) {
        String def = StorageUtil.getExternalStorageDirectory(activity) + "/" + Environment.DIRECTORY_PICTURES;
        String path;
        try {
            path = String.format(Locale.US, "%s/crop_%s.%s", StorageUtil.getExternalFilesDir(activity), name, ext);
        } catch (Exception e) {
            path = String.format(Locale.US, "%s/crop_%s.%s", def, name, ext);
            e.printStackTrace();
        }
        try {
            new File(path).getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Compares the exact strings, so a source under the same name but written another way is not
     * caught.
     */
    public String getDesPath(String srcPath, int idx) {
        String desPath = getCropPath(idx);
        if (srcPath.equals(desPath)) {
            desPath = getCropPath(String.valueOf(idx) + "_cropped", "gif");
        }

        return desPath;
    }

    /**
     * Chosen by SDK level, matching the split in processing: below Q the file is scanned, from Q
     * on it is inserted.
     */
    private String getSavePath(String ext) {
        String savePath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            savePath = CommonUtil.getFilePath(activity, ext);
        } else {
            savePath = CommonUtil.getExternalFilesDir(activity, ext);
        }

        return savePath;
    }

    /**
     * Child-view lookups for one page; a field stays null when the layout lacks that id, which
     * setGif checks for gifView.
     */
    public class ViewPagerHolder {
        private ImageView gifView;
        private TextView txtSize;
        private GifMovieView movieView;
        private LinearLayout loadView;

        public ViewPagerHolder(View view) {
            movieView = view.findViewById(R.id.GifMovieView);
            gifView = view.findViewById(R.id.GifImageView);
            txtSize = view.findViewById(R.id.txtSize);
            loadView = view.findViewById(R.id.Loading);
        }
    }

    public ArrayList<MediaStoreItem> getItems() {
        return items;
    }
}
