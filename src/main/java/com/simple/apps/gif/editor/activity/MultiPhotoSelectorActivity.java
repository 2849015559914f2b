/*
 * Lets the user pick several images and either return them to the caller or turn them into one GIF
 * with FFmpeg. The accept action gathers the checked items from the inherited chckList and opens a
 * dialog. One button returns the list as the activity result. The other measures each image, asks
 * for a scale when only one image is picked, and prepares the items on a worker thread. Back on
 * the main thread, goExecute builds a filter graph that scales, pads and palettizes each input and
 * then concatenates them, and execute runs it, signalling progress to the shared m_CommonHandler
 * and publishing the output file to the media store.
 */
package com.simple.apps.gif.editor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.util.AdmobUtil;
import com.simple.apps.gif.editor.util.CommonUtil;
import com.simple.apps.gif.editor.util.DisplayUtil;
import com.simple.apps.gif.editor.util.FFmpegUtil;
import com.simple.apps.gif.editor.util.FileUtil;
import com.simple.apps.gif.editor.util.media.MediaScanUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;

import java.util.ArrayList;

public class MultiPhotoSelectorActivity extends MultiMediaSelectorActivity {

    public static final int MEDIA_STORE_MULTIPLE_CHOOSE_IMAGE_REQUEST_CODE = 99;

    /**
     * Boolean intent extra copied into the inherited hasGIF flag in onCreate; when it is absent
     * the flag keeps its current value.
     */
    public static final String EXTRA_HAS_GIF_ONLY = "EXTRA_HAS_GIF_ONLY";
    /**
     * Intent extra key under which the checked items go back to the caller, as a parcelable list
     * with RESULT_OK.
     */
    public static final String KEY_MULTI_IMAGES = "KEY_MULTI_IMAGES";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so hasGIF already holds the caller's value when the parent's
        // setup runs; a null intent leaves the default.
        Intent mIntent = getIntent();
        if (mIntent != null) {
            hasGIF = mIntent.getBooleanExtra(EXTRA_HAS_GIF_ONLY, hasGIF);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ic_action_accept) {
            // Keeps only items whose checked flag is set, in chckList order; a null or empty
            // chckList yields an empty list.
            final ArrayList<MediaStoreItem> checkedList = new ArrayList<MediaStoreItem>();
            if (chckList != null && chckList.size() > 0) {
                if (chckList != null) {
                    for (MediaStoreItem _mItem : chckList) {
                        if (_mItem.isChecked()) {
                            checkedList.add(_mItem);
                        }
                    }
                }
            }

            // With nothing checked the screen closes without setResult, so the caller receives
            // RESULT_CANCELED.
            if (checkedList.isEmpty()) {
                finish();
            } else {
                // The work button reads merge for two or more checked images and resize for
                // exactly one.
                int btnName_resId = checkedList.size() > 1 ? R.string.btn_name_merge : R.string.btn_name_resize;

                AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                alt_bld.setTitle(R.string.popup_tit_work);
                alt_bld.setMessage(R.string.popup_msg_work);
                // Not cancelable, so the dialog closes only through one of its three buttons.
                alt_bld.setCancelable(false);
                alt_bld.setNegativeButton(R.string.btn_name_cancel, null);
                alt_bld.setNeutralButton(btnName_resId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // maxSize ends as the largest width and the largest height, taken
                        // separately: images of 400x300 and 200x500 give 400x500. imageSizes holds
                        // one entry per item in checkedList order, and goExecute pairs the two
                        // lists by index.
                        final Point maxSize = new Point();
                        final ArrayList<Point> imageSizes = new ArrayList<Point>();
                        Point imageSize;

                        for (int i = 0; i < checkedList.size(); i++) {
                            MediaStoreItem item = checkedList.get(i);
                            imageSize = MediaStoreUtil.getImageSize(getApplicationContext(), item);
                            if (imageSize.x > maxSize.x)
                                maxSize.x = imageSize.x;

                            if (imageSize.y > maxSize.y)
                                maxSize.y = imageSize.y;

                            imageSizes.add(imageSize);
                        }

                        // One image asks for a target size first; several images go straight to
                        // merging with maxSize as the frame.
                        if (checkedList.size() == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MultiPhotoSelectorActivity.this);
                            builder.setTitle(R.string.prompt_scale);
                            builder.setItems(R.array.popup_rate_list, new DialogInterface.OnClickListener() {
                                // Shared by both scale options and by the runnables they start, so
                                // the size chosen here is the one passed on to goExecute.
                                private Point point;

                                public void onClick(DialogInterface dialog, int which) {
                                    // Option 0 fits to the screen: the screen size is combined
                                    // with the image's own size through getRatioSize on the main
                                    // thread. Option 1 asks for explicit dimensions, and any other
                                    // index does nothing.
                                    if (which == 0) {
                                        point = DisplayUtil.getScreenSize(MultiPhotoSelectorActivity.this);

                                        // A missing screen size, or one with a zero or negative
                                        // side, ends the click with no work.
                                        if (point != null && point.x > 0 && point.y > 0) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Item preparation runs off the main thread;
                                                    // goExecute then runs on the main thread through
                                                    // runOnUiThread.
                                                    for (MediaStoreItem item : checkedList) {
                                                        FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
                                                    }
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            point = DisplayUtil.getRatioSize(imageSizes.get(0), point);
                                                            goExecute(checkedList, imageSizes, point, 0);
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }

                                    if (which == 1) {
                                        final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                                        final View subView = inflater.inflate(R.layout.input_scale, null);

                                        AlertDialog.Builder subBuilder = new AlertDialog.Builder(MultiPhotoSelectorActivity.this);
                                        subBuilder.setTitle(R.string.popup_title_input_scale).setView(subView).setCancelable(false)
                                                .setNegativeButton(R.string.btn_name_cancel, null)
                                                .setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EditText editWidth = subView.findViewById(R.id.editWidth);
                                                        EditText editHeigh = subView.findViewById(R.id.editHeigh);
                                                        try {
                                                            String inputWidth = editWidth.getText().toString();
                                                            String inputHeigh = editHeigh.getText().toString();
                                                            // Empty fields end the click silently. Text of only
                                                            // spaces passes this check, then fails parseInt
                                                            // after trimming and lands in the catch, as does
                                                            // non-numeric text such as 12a.
                                                            if ("".equals(inputWidth) || "".equals(inputHeigh)) {
                                                                return;
                                                            }

                                                            if (point == null)
                                                                point = new Point();

                                                            // Typed values become the output frame as given, for
                                                            // example 320 and 240, with no link to the image's
                                                            // aspect; goExecute keeps the aspect by scaling
                                                            // inside this box and padding the rest.
                                                            point.x = Integer.parseInt(inputWidth.trim());
                                                            point.y = Integer.parseInt(inputHeigh.trim());
                                                            // A zero or negative width or height starts nothing.
                                                            if (point != null && point.x > 0 && point.y > 0) {
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        for (MediaStoreItem item : checkedList) {
                                                                            FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
                                                                        }
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                goExecute(checkedList, imageSizes, point, 0);
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                        AlertDialog alert = subBuilder.create();
                                        alert.show();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.btn_name_cancel, null);
                            AlertDialog scaleDialog = builder.create();
                            if (scaleDialog != null) {
                                scaleDialog.show();
                            }
                        } else {
                            // Merge path: prepare every item on a worker thread, then build the
                            // command on the main thread using the largest width and height as the
                            // frame.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (MediaStoreItem item : checkedList) {
                                        FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            goExecute(checkedList, imageSizes, maxSize, 0);
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
                alt_bld.setPositiveButton(R.string.btn_name_choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mIntent = new Intent();
                        // Returns the checked items to the caller without running FFmpeg.
                        mIntent.putParcelableArrayListExtra(KEY_MULTI_IMAGES, checkedList);

                        setResult(Activity.RESULT_OK, mIntent);
                        finish();
                    }
                });
                alt_bld.create().show();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the FFmpeg arguments for all items and starts the run. Each item's temp path becomes
     * one -i input, so the items must be prepared before this call. fileSize goes to
     * FFmpegUtil.execute unchanged, and each caller here passes 0.
     */
    private void goExecute(ArrayList<MediaStoreItem> checkedList, ArrayList<Point> imageSizes, Point point, final long fileSize) {
        // Finds the highest frame rate reported for any input path. Items with no reported rate
        // are skipped, and 0 remains if none report one.
        float fps = 0.0f;
        for (int i = 0; i < checkedList.size(); i++) {
            String gifPath = checkedList.get(i).getTempPath();
            String gifFps = MediaStoreUtil.getGifFPS(getApplicationContext(), gifPath);
            if (!TextUtils.isEmpty(gifFps)) {
                float _fps = Float.parseFloat(gifFps);
                if (_fps > fps) {
                    fps = _fps;
                }
            }
        }

        ArrayList<String> cmdList = new ArrayList<String>();

        // -y lets FFmpeg overwrite an existing file at the output path.
        cmdList.add("-y");

        String cmdInput = "";
        String cmdScale = "";

        for (int i = 0; i < checkedList.size(); i++) {
            String mediaPath = checkedList.get(i).getTempPath();

            Point imageSize = imageSizes.get(i);

            cmdList.add("-i");
            cmdList.add(mediaPath);

            // Integer ratios of target to source size on each axis, used to rewrite the imageSize
            // entry in place. For a 400x500 target and a 200x500 image, fx is 2 and fy is 1, so fx
            // > fy and the entry becomes 200x500.
            int fx = point.x / imageSize.x;
            int fy = point.y / imageSize.y;
            if (fx > fy) {
                imageSize.x = imageSize.x * fy;
                imageSize.y = point.y;
            } else {
                imageSize.x = point.x;
                imageSize.y = imageSize.y * fx;
            }

            // Scale and pad each input to the target size, give it its own palette, then concatenate
            cmdInput += "[" + i + ":v]"
                    + "format=yuv420p,scale=w=trunc(" + point.x + "/2)*2:h=trunc(" + point.y + "/2)*2:flags=lanczos:sws_dither=ed:force_original_aspect_ratio=1,setsar=1,pad=trunc(" + point.x + "/2)*2:trunc(" + point.y + "/2)*2:(ow-iw)/2:(oh-ih)/2,split[a][b];"
                    + "[a]palettegen=stats_mode=diff[p];[b][p]paletteuse=dither=bayer:bayer_scale=3[v"+i+"]; ";
            // Input i is labelled [vi] and collected here in selection order. The frame is rounded
            // down to even sides, so 401x300 becomes 400x300, because yuv420p needs even sides.
            // force_original_aspect_ratio=1 shrinks each image to fit inside that frame, and pad
            // centres it.
            cmdScale += "[v"+i+"] ";
        }
        cmdInput += cmdScale;
        cmdList.add("-filter_complex");
        // For two items the graph ends with "[v0] [v1] concat=n=2:v=1 [v]", which joins the
        // streams one after another into the single output that -map selects.
        cmdList.add(cmdInput + "concat=n=" + checkedList.size() + ":v=1 [v]");
        cmdList.add("-map");
        cmdList.add("[v]");
        cmdList.add("-pix_fmt");
        cmdList.add("yuv420p");
        cmdList.add("-threads");
        cmdList.add("0");
        // Where the output is written depends on the Android version; the finish handler below
        // relies on that split.
        String savePath = getSavePath("gif");
        cmdList.add(savePath);

        String[] cmds = new String[cmdList.size()];
        cmdList.toArray(cmds);

        execute(this, cmds, fileSize, savePath);
    }

    private void execute(final CommonActivity activity, String[] cmds, long fileSize, final String desPath) {
        // PROCESS_START goes to the shared handler before the run starts.
        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, PROCESS_START), 100);

        FFmpegUtil.execute(activity, cmds, fileSize, new FFmpegUtil.FFmpegExecuteListener() {
            // Set by onFailure and read in onFinish to choose between only closing the progress
            // and publishing the output.
            boolean isFailure = false;

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                isFailure = true;
            }

            @Override
            public boolean onFinish(boolean isCancel) {
                // Only a finish that is not a cancel clears isRunning and handles the output. Both
                // cases return true.
                if (!isCancel) {
                    isRunning = false;
                    if (isFailure) {
                        // On failure, PROCESS_END is sent after two 100 ms delays, about 200 ms in
                        // all.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100);
                            }
                        }, 100);
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // outputPath is the target of the media store insert on Q and
                                // later.
                                final String outputPath = CommonUtil.getFilePath(getApplicationContext(), "gif");
                                final MediaStoreItem item = new MediaStoreItem();
                                item.setFilePath(desPath);
                                // Before Q the output was written to its final public path, so it
                                // is only scanned, and the list refreshes from the scan callback.
                                // From Q on the file sits in app storage and is copied into the
                                // images collection.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    new MediaScanUtil(getApplicationContext(), desPath, new MediaScanUtil.MediaScanListener() {
                                        @Override
                                        public void onScanCompleted(String path) {
                                            onRefresh();
                                        }
                                    });

                                    AdmobUtil.showFullAdver(MultiPhotoSelectorActivity.this);
                                } else {
                                    boolean isCopied = MediaStoreUtil.insert(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item, outputPath);
                                    if (isCopied) {
                                        // The private copy is deleted only after a successful
                                        // insert; if the insert fails, the file stays in app
                                        // storage and no refresh happens.
                                        FileUtil.delete(desPath);
                                        onRefresh();
                                    }
                                }

                                // Both branches close the progress that PROCESS_START opened.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Waits 500 ms after publishing before closing the
                                        // progress, compared with the 200 ms used on failure.
                                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 500);
                                    }
                                });
                            }
                        }).start();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Before Q this returns the path used as the final location; from Q on it returns a path in
     * the app's external files area, which the finish handler then copies into the media store.
     */
    private String getSavePath(String type) {
        String savePath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            savePath = CommonUtil.getFilePath(getApplicationContext(), type);
        } else {
            savePath = CommonUtil.getExternalFilesDir(getApplicationContext(), type);
        }

        return savePath;
    }
}
