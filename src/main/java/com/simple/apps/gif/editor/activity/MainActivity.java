/*
 * Main screen that loads GIFs picked in a selector activity, shows them in a ViewPager, and
 * re-encodes every loaded item through FFmpeg when the quality, scale, speed or rotate spinner
 * changes. itemList holds the loaded sources and tempList holds the processed outputs at the same
 * indices, written as temp_<index>.gif in the app's external files folder. Save, file share and
 * set-as-original use tempList when it has entries and fall back to itemList. Items are encoded
 * one at a time: each FFmpeg finish callback starts the next index until the count reaches
 * itemList.size(), and then the adapter is given tempList. PROCESS_START and PROCESS_END messages
 * on m_CommonHandler bracket each long task, and init and initDefault reset the options while
 * hasReset keeps those programmatic spinner selections from starting new work.
 */
package com.simple.apps.gif.editor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.adapter.ViewPagerAdapter;
import com.simple.apps.gif.editor.util.AdmobUtil;
import com.simple.apps.gif.editor.util.CommonUtil;
import com.simple.apps.gif.editor.util.DisplayUtil;
import com.simple.apps.gif.editor.util.FFmpegUtil;
import com.simple.apps.gif.editor.util.FileUtil;
import com.simple.apps.gif.editor.util.LogUtil;
import com.simple.apps.gif.editor.util.StorageUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends PermissionActivity implements AdapterView.OnItemSelectedListener {

    public static String TAG = "MainActivity";
    /**
     * Pager adapter; it is set to null before init when a fresh adapter and a new setAdapter call
     * are wanted instead of setItems.
     */
    private ViewPagerAdapter adapter;
    /**
     * Source items currently loaded; the spinner handler and processing do nothing while this is
     * null or empty.
     */
    public ArrayList<MediaStoreItem> itemList;

    /**
     * Current choices of the four spinners; each is set from the selected spinner position, used
     * as the enum ordinal.
     */
    private Quality mQuality = Quality.DEFAULT;
    private Scale mScaleCur = Scale.DEFAULT;
    /**
     * Scale that was last applied. The custom-width dialog moves the spinner back to it on cancel
     * or empty input, and selectedScale reprocesses only when the current scale differs from it.
     */
    private Scale mScalePre = Scale.DEFAULT;


    private Speed mSpeed = Speed.DEFAULT;

    private Rotate mRotate = Rotate.DEFAULT;
    /**
     * Constants follow the order of the quality array resource, since a spinner position becomes
     * an ordinal; DEFAULT selects the palette template that uses frame-difference statistics.
     */
    public enum Quality {
        DEFAULT,
        LOW_CAPACITY,
        LOW_NOISE,
        HIGH,
        ULTRA_HIGH,
    }

    /**
     * The ordinal drives the width factor 1 - ordinal * 0.1, so DEFAULT keeps the full width and
     * SCALE_50 (ordinal 5) halves it; SCALE_USER stays last and takes a typed width instead.
     */
    public enum Scale {
        DEFAULT,
        SCALE_90,
        SCALE_80,
        SCALE_70,
        SCALE_60,
        SCALE_50,
        SCALE_40,
        SCALE_30,
        SCALE_20,
        SCALE_10,
        SCALE_USER
    }

    /**
     * SLOWEST, SLOW, FAST and FASTEST map to setpts factors 2.0, 1.5, 0.75 and 0.5; REVERSE keeps
     * 1.0 and adds the reverse filter.
     */
    public enum Speed {
        DEFAULT,
        SPEED_SLOWEST,
        SPEED_SLOW,
        SPEED_FAST,
        SPEED_FASTEST,
        SPEED_REVERSE
    }

    /**
     * Each non-default value adds a filter ahead of scaling; ROTATE_90 and ROTATE_270 also swap
     * width and height when the scaled width is computed.
     */
    public enum Rotate {
        DEFAULT,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270,
        ROTATE_V_FLIP,
        ROTATE_H_FLIP
    }

    /**
     * One row per spinner: view id, prompt string, entries array. Row order fixes each spinner's
     * index in mSpinners and so its case in onItemSelected: 0 quality, 1 scale, 2 speed, 3 rotate.
     */
    final int[][] mResArray = new int[][]{
            {R.id.spinner_quality, R.string.prompt_quality, R.array.quality},
            {R.id.spinner_scale, R.string.prompt_scale, R.array.scale},
            {R.id.spinner_speed, R.string.prompt_speed, R.array.speed},
            {R.id.spinner_rotate, R.string.prompt_rotate, R.array.rotate},
    };
    ArrayList<Spinner> mSpinners;
    /**
     * True while the code itself sets spinner positions, so that onItemSelected returns without
     * storing or processing anything.
     */
    private boolean hasReset;

    /**
     * On API 28 and later, reads the display cutout rectangles and logs the height computed by
     * DisplayUtil; any exception, such as insets that are not yet available, is printed and
     * ignored.
     */
    @Override
    public void onAttachedToWindow() {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            try {
                WindowInsets rootWindowInsets = getWindow().getDecorView().getRootWindowInsets();
                DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    int h = DisplayUtil.getNorchHeight(displayCutout.getBoundingRects());
                    LogUtil.d("norchHeight: " + h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the toolbar, the four spinners and an empty pager. It then clears leftover temp
     * files on a background thread and, on API 23 and later, opens the battery-optimization
     * exemption request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a launcher intent starts this activity inside a task that it does not root, this
        // instance finishes at once and the existing task is shown as it is.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // The analytics instance is obtained and the ads SDK is initialised once here; the
        // completion callback does nothing.
        FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        Toolbar toolBar = findViewById(R.id.toolBar);
        toolBar.setLogo(R.drawable.ic_launcher_114);
        setSupportActionBar(toolBar);

        TextView txtTitle = findViewById(R.id.txt_title);
        // The app name may contain line breaks; they become spaces so the title fits on one line.
        txtTitle.setText(getResources().getString(R.string.app_name).replace("\n", " "));

        // The guard is raised while the adapters and the initial selections are set, so the
        // listener does not react to them.
        hasReset = true;
        mSpinners = new ArrayList<>();
        for (int i = 0; i < mResArray.length; i ++) {
            Spinner spinner = findViewById(mResArray[i][0]);
            spinner.setPromptId(mResArray[i][1]);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    mResArray[i][2],
                    R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            spinner.setSelection(0);
            mSpinners.add(spinner);
        }
        hasReset = false;

        ViewPager VpImages = findViewById(R.id.ViewPager);
        adapter = new ViewPagerAdapter(this, null);
        VpImages.setAdapter(adapter);

        // Deletes every entry in the external files folder, where earlier runs left their
        // temp_<n>.gif outputs; any exception is caught and printed, so a cleanup failure does not
        // stop startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //clear temps
                    String tempFolder = StorageUtil.getExternalFilesDir(getApplicationContext());
                    File[] files = new File(tempFolder).listFiles();
                    for (File file : files) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // The request is opened only while the package is not yet exempt, so the user is
                // not asked again once it is granted.
                if (null != powerManager
                        && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Save writes the processed items when any exist and the originals otherwise. File share sends
     * the same choice of list, and app share sends a text with the app name and a store listing
     * link built from the package name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            ArrayList<MediaStoreItem> list = new ArrayList<>();
            // Processed results take precedence, so after a spinner change the user saves what the
            // pager shows.
            if (tempList != null && tempList.size() > 0) {
                list = tempList;
            } else if (itemList != null && itemList.size() > 0) {
                list = itemList;
            }

            final ArrayList<MediaStoreItem> finalItems = list;
            if (finalItems.size() > 0) {
                confirm(R.string.popup_msg_save_image, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Inserts run on a worker thread; every UI step, including the progress
                        // messages and the toasts, is posted back with runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // PROCESS_START is sent before saving; PROCESS_END is sent
                                        // after, 100 ms plus 10 ms later.
                                        Message message = Message.obtain(m_CommonHandler, PROCESS_START);
                                        m_CommonHandler.sendMessageDelayed(message, 100);
                                    }
                                });

                                // Makes one MediaStoreUtil.insert call per item into the external
                                // images collection, using the folder from CommonUtil.getFilePath
                                // with "gif". Each result shows its own toast, so three items give
                                // three toasts.
                                for (int i = 0; i < finalItems.size(); i ++) {
                                    final MediaStoreItem item = finalItems.get(i);
                                    String folder = CommonUtil.getFilePath(getApplicationContext(), "gif");
                                    final boolean isSucc = MediaStoreUtil.insert(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item, folder);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, isSucc ? R.string.toast_msg_save : R.string.toast_msg_save_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_CommonHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message message = Message.obtain(m_CommonHandler, PROCESS_END);
                                                m_CommonHandler.sendMessageDelayed(message, 10);
                                            }
                                        }, 100);
                                        // AdmobUtil.showFullAdver is called right away, before the
                                        // delayed PROCESS_END arrives.
                                        AdmobUtil.showFullAdver(MainActivity.this);
                                    }
                                });
                            }
                        }).start();
                    }
                });

            }
            return true;
        }

        // This branch and the menu_share branch do not return, so they fall through to the
        // superclass handler.
        if (item.getItemId() == R.id.menu_file_share) {
            if (tempList != null && tempList.size() > 0) {
                CommonUtil.sendUris(this, "image/*", tempList);
            } else if (itemList != null && itemList.size() > 0) {
                CommonUtil.sendUris(this, "image/*", itemList);
            }
        }

        if (item.getItemId() == R.id.menu_share) {
            CommonUtil.sendMsg(this,
                    String.format(Locale.US,
                            "[%s]\n" +
                            "https://play.google.com/store/apps/details?id=%s",
                            getResources().getString(R.string.app_name).replace("\n", " "),
                            getPackageName()));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Styles the selected text, finds which spinner fired by comparing adapter instances, stores
     * the new option and reprocesses when needed. Each spinner owns its own adapter, so the
     * identity check matches exactly one of them.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {

        try {
            //style the text of the selected item
            int childCount = parent.getChildCount();
            // Only the first TextView child is styled red, bold, centred and single-line with
            // marquee ellipsis; a styling failure is printed and does not block the option change.
            for (int i = 0; i < childCount; i++) {
                View childAt = parent.getChildAt(i);
                if (childAt instanceof TextView) {
                    TextView textView = (TextView) childAt;
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.RED);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    textView.setTypeface(null, Typeface.BOLD);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With nothing loaded, or while hasReset is set, the selection is neither stored nor
        // applied.
        if (null == itemList || (0 == itemList.size()) || hasReset) {
            return;
        }
        loop:
        for (int i = 0; i < mSpinners.size(); i ++) {
            Spinner spinner = mSpinners.get(i);
            if (spinner.getAdapter() != (parent.getAdapter())) {
                continue;
            }
            switch (i) {
                case 0:
                    // The position is used directly as an ordinal, so the entries of the array
                    // resource must stay in the same order as the enum constants.
                    mQuality = Quality.values()[index];
                    // A quality change alone does not reprocess when every other option is
                    // DEFAULT, because processing would then only reload the originals. The new
                    // quality is used at the next scale, speed or rotate change.
                    if (mScaleCur != Scale.DEFAULT
                            || mSpeed != Speed.DEFAULT
                            || mRotate != Rotate.DEFAULT) {
                        processing();
                    }
                    break;
                case 1:
                    mScaleCur = Scale.values()[index];
                    // Scale goes through selectedScale, which may ask for a width first and does
                    // no work when the scale is unchanged.
                    selectedScale(spinner);
                    break;
                case 2:
                    mSpeed = Speed.values()[index];
                    processing();
                    break;
                case 3:
                    mRotate = Rotate.values()[index];
                    processing();
                    break;
                default:
                    break;
            }
            break loop;
        }
    }

    private int customWidth;
    /**
     * For SCALE_USER, shows a non-cancelable dialog that asks for a width: cancel or an empty
     * entry moves the spinner back to mScalePre, and OK stores the parsed width and reprocesses.
     * For the other scales, reprocesses only when the value differs from mScalePre and then
     * records it as applied.
     */
    private void selectedScale(Spinner mSpinner) {
        if (mScaleCur == Scale.SCALE_USER) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null == inflater) {
                return;
            }
            final View view = inflater.inflate(R.layout.input_edit, null);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.popup_title_input_width)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_name_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mScaleCur != mScalePre) {
                                        // Moving the spinner back fires onItemSelected again with
                                        // the previous scale, which then equals mScalePre and so
                                        // starts no new work.
                                        mSpinner.setSelection(mScalePre.ordinal());
                                    }
                                }
                            })
                    .setPositiveButton(R.string.btn_name_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText e = view.findViewById(R.id.txtEdit);
                                    String value = e.getText().toString();
                                    if ("".equals(value)) {
                                        if (mScaleCur != mScalePre) {
                                            mSpinner.setSelection(mScalePre.ordinal());
                                        }
                                        return;
                                    }
                                    if (mScaleCur == Scale.SCALE_USER) {
                                        // Input is trimmed before parsing, so " 320 " gives a
                                        // target output width of 320 pixels.
                                        customWidth = Integer.parseInt(value.trim());
                                    }
                                    processing();
                                    mScalePre = mScaleCur;
                                }
                            })
                    .create()
                    .show();
            return;
        }
        if (mScaleCur != mScalePre) {
            processing();
            mScalePre = mScaleCur;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Entry point for reprocessing. With scale, speed and rotate all at DEFAULT it reloads a copy
     * of the originals instead of encoding; otherwise it resets tempList and starts the sequential
     * encode at index 0.
     */
    private void processing() {
        if (null == itemList || (0 >= itemList.size())) {
            return;
        }
        if (mScaleCur == Scale.DEFAULT
                && mSpeed == Speed.DEFAULT
                && mRotate == Rotate.DEFAULT) {
            // A clone is passed because init clears the previous itemList before adopting its
            // argument, so passing itemList itself would empty it. init also drops tempList, so
            // save and share go back to the originals.
            init((ArrayList<MediaStoreItem>) itemList.clone());
            return;
        }
        // tempList is reused and emptied so that this run's outputs fill it from index 0 in
        // itemList order.
        if (null != tempList) {
            tempList.clear();
        } else {
            tempList = new ArrayList<>();
        }

        processingTotalCount = 0;
        processing(0);
    }

    private int processingTotalCount;
    /**
     * Encodes the item at index into temp_<index>.gif. It registers the output in tempList and
     * computes the width and speed factor on the calling thread, builds the FFmpeg arguments on a
     * worker thread and runs them from the UI thread. The finish callback calls this method again
     * with the next index, so one encode runs at a time within a batch.
     */
    private void processing(int index) {

        // PROCESS_START is sent only when the batch starts at index 0; PROCESS_END is sent after the
        // last item.
        if (0 == index) {
            Message message = Message.obtain(m_CommonHandler, PROCESS_START);
            m_CommonHandler.sendMessageDelayed(message, 100);
        }

        MediaStoreItem item;
        MediaStoreItem newItem = new MediaStoreItem();

        String tempPath = getTempPath(index);
        newItem.setFilePath(tempPath);
        // The output is added before encoding so that tempList indices match itemList indices
        // while the file is still being written.
        tempList.add(newItem);

        item = itemList.get(index);

        // Source size in pixels; x is the width that scaling starts from.
        Point point = MediaStoreUtil.getImageSize(getApplicationContext(), item);
        int scale = point.x;
        int cmdScale;
        if (mScaleCur == Scale.SCALE_USER) {
            cmdScale = customWidth;
        } else {
            // Transpose comes before scale in the filter chain, so after a quarter turn the output
            // width comes from the source height. For example, a 640x360 source with ROTATE_90 and
            // SCALE_50 gives 360 * 0.5 = 180.
            if (mRotate == Rotate.ROTATE_90 || mRotate == Rotate.ROTATE_270) {
                point.x = point.y;
                point.y = scale;
                scale = point.x;
            }
            // The width factor is 1 - ordinal * 0.1: a source 640 pixels wide at SCALE_50 (ordinal
            // 5) gives 320, and DEFAULT (ordinal 0) keeps 640.
            cmdScale = (int) (scale * (1 - (mScaleCur.ordinal() * 0.1)));
        }

        // Multiplier for presentation timestamps. Values above 1 stretch frame times and slow
        // playback, so 2.0 makes a 3-second clip last 6 seconds.
        float factorW = 1.00f;
        if (mSpeed == Speed.SPEED_SLOWEST) {
            factorW = 2.0f;
        } else if (mSpeed == Speed.SPEED_SLOW) {
            factorW = 1.5f;
        } else if (mSpeed == Speed.SPEED_FAST) {
            factorW = 0.75f;
        } else if (mSpeed == Speed.SPEED_FASTEST) {
            factorW = 0.5f;
        }

        // Filter prefix that ends in a comma so it joins the rest of the chain. transpose=1 turns
        // clockwise and transpose=2 counter-clockwise, and 180 degrees is done with both flips.
        String cmdRotateStr = "";
        if (mRotate == Rotate.ROTATE_90) { //90度
            cmdRotateStr = "transpose=1,";
        } else if (mRotate == Rotate.ROTATE_180) { //180flip
            cmdRotateStr = "hflip,vflip,";
        } else if (mRotate == Rotate.ROTATE_270) { //270度
            cmdRotateStr = "transpose=2,";
        } else if (mRotate == Rotate.ROTATE_V_FLIP) { //竖镜像
            cmdRotateStr = "vflip,";
        } else if (mRotate == Rotate.ROTATE_H_FLIP) { //水平镜像
            cmdRotateStr = "hflip,";
        }
        // Reverse is appended after any rotation filter and leaves the speed factor at 1.00.
        if (mSpeed == Speed.SPEED_REVERSE) {
            cmdRotateStr += "reverse,";
        }

        String cmdRotateStrFinal = cmdRotateStr;
        final float factorWFinal = factorW;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // FFmpegUtil.setSourceMediaStoreItem is called before item.getTempPath() is read,
                // and that path is used as the input.
                FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), item);
                String srcPath = item.getTempPath();

                // Format arguments are an always-empty %s, the rotate/reverse prefix, the target
                // width, the speed factor with two decimals and the output path.
                // scale=trunc(w/2)*2:-2 rounds the width down to an even number and picks an even
                // height that keeps the aspect ratio; -an drops audio and -y overwrites an older
                // temp output. This default splits the stream, builds a palette from frame
                // differences and maps it with Bayer dithering.
                String template = "-y -i __SRC_PATH__ -filter_complex [0:v]%s%sformat=yuv420p,scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed,setpts=%.2f*PTS,split[a][b];[a]palettegen=stats_mode=diff[p];[b][p]paletteuse=dither=bayer:bayer_scale=3 -an -threads 0 %s";
                if (mQuality == Quality.LOW_CAPACITY) {
                    // LOW_CAPACITY uses a plain -vf chain with no palette pass and the default
                    // scaler.
                    template = "-y -i __SRC_PATH__ -vf %s%sscale=trunc(%d/2)*2:-2,setpts=%.2f*PTS -pix_fmt yuv420p -an -threads 0 %s";
                } else if (mQuality == Quality.LOW_NOISE) {
                    // LOW_NOISE keeps Lanczos scaling with error-diffusion dithering but has no
                    // palette pass.
                    template = "-y -i __SRC_PATH__ -vf %s%sscale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed,setpts=%.2f*PTS -pix_fmt yuv420p -an -threads 0 %s";
                } else if (mQuality == Quality.HIGH) {
                    // HIGH uses palettegen and paletteuse with their default settings.
                    template = "-y -i __SRC_PATH__ -filter_complex [0:v]%s%sformat=yuv420p,scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed,setpts=%.2f*PTS,split[a][b];[a]palettegen[p];[b][p]paletteuse -an -threads 0 %s";
                } else if (mQuality == Quality.ULTRA_HIGH) {
                    // ULTRA_HIGH builds a palette for each frame (stats_mode=single), and
                    // paletteuse=new=1 applies each new palette.
                    template = "-y -i __SRC_PATH__ -filter_complex [0:v]%s%sformat=yuv420p,scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed,setpts=%.2f*PTS,split[a][b];[a]palettegen=stats_mode=single[p];[b][p]paletteuse=new=1 -an -threads 0 %s";
                }
                // For example, ROTATE_90, SLOW and LOW_CAPACITY with width 180 put "-vf
                // transpose=1,scale=trunc(180/2)*2:-2,setpts=1.50*PTS" into the command.
                String cmdString = String.format(Locale.US,
                        template,
                        "", cmdRotateStrFinal,
                        cmdScale,
                        factorWFinal,
                        tempPath);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs of spaces are collapsed so that splitting on single spaces yields
                        // no empty arguments.
                        String cmd = cmdString.replace("   ", " ").replace("  ", " ");
                        cmd = cmd.replaceAll(" +", " ");
                        String[] cmdArray = cmd.split(" ");
                        for (int i = 0; i < cmdArray.length; i++) {
                            // The source path is inserted after splitting, so it stays one
                            // argument even when it contains spaces.
                            cmdArray[i] = cmdArray[i].replace("__SRC_PATH__", srcPath);
                        }
                        FFmpegUtil.execute(
                                MainActivity.this,
                                cmdArray,
                                0,
                                new FFmpegUtil.FFmpegExecuteListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onFailure() {

                                    }

                                    // Counts only runs that were not cancelled. A cancelled run
                                    // stops the batch: no next item, no adapter update and no
                                    // PROCESS_END.
                                    @Override
                                    public boolean onFinish(boolean isCancel) {
                                        if (!isCancel) {
                                            processingTotalCount++;
                                            // After the last item the adapter gets tempList,
                                            // isRunning is cleared and PROCESS_END follows after two
                                            // 100 ms delays.
                                            if (processingTotalCount >= itemList.size()) {
                                                if (null != adapter) {
                                                    m_CommonHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            adapter.setItems(tempList);
                                                        }
                                                    });
                                                }
                                                isRunning = false;
                                                new Handler(Looper.getMainLooper())
                                                        .postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Message message = Message.obtain(m_CommonHandler, PROCESS_END);
                                                                m_CommonHandler.sendMessageDelayed(message, 100);
                                                            }
                                                        }, 100);
                                            } else {
                                                // The next index equals the number of items finished
                                                // so far, because items run one at a time starting
                                                // from 0.
                                                processing(processingTotalCount);
                                            }
                                        }
                                        return true;
                                    }
                                }
                        );
                    }
                });
            }
        }).start();
    }

    /**
     * Resets scale, speed and rotate and their spinners under hasReset, gives the list to the
     * adapter and sends PROCESS_END after 100 ms. Everything runs through runOnUiThread, so worker
     * threads can call this method.
     */
    public void initDefault(final ArrayList<MediaStoreItem> itemList) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mScaleCur = Scale.DEFAULT;
                mScalePre = Scale.DEFAULT;
                mSpeed = Speed.DEFAULT;
                mRotate = Rotate.DEFAULT;

                hasReset = true;
                for (Spinner spinner : mSpinners) {
                    // The quality spinner is left alone, so the chosen quality carries over to the
                    // next processing.
                    if (spinner.getId() != R.id.spinner_quality) {
                        spinner.setSelection(0);
                    }
                }
                hasReset = false;

                if (null != adapter) {
                    m_CommonHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(itemList);
                        }
                    });
                }
                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100);
            }
        });
    }

    /**
     * Index 2, for example, gives "<external files dir>/temp_2.gif"; the same names are used on
     * every run, so a new batch overwrites the previous outputs.
     */
    public String getTempPath(int index) {
        return getTempPath(String.valueOf(index), "gif");
    }

    /**
     * Starts from the Pictures folder of external storage and switches to the app's external files
     * folder; if that lookup throws, the Pictures path is kept. Parent folders are created before
     * the path is returned.
     */
    public String getTempPath(final String name, final String extension) {

        String filePath = StorageUtil.getExternalStorageDirectory(getApplicationContext())
                + "/" + Environment.DIRECTORY_PICTURES;
        try {
            filePath = StorageUtil.getExternalFilesDir(getApplicationContext());
            filePath = String.format(Locale.US, "%s/temp_%s.%s", filePath, name, extension);
        } catch (Exception e) {
            filePath = String.format(Locale.US, "%s/temp_%s.%s", filePath, name, extension);
            e.printStackTrace();
        }

        File file = new File(filePath);
        try {
            file.getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Forwards clicks from pager item views to the adapter when one exists.
     */
    public void onItemClick(View view) {
        if (null != adapter) {
            adapter.onItemClick(view);
        }
    }

    public void onClick(final View view) {
        int nId = view.getId();

        //删除
        if (nId == R.id.btnDelete) {
            confirm(R.string.popup_msg_init,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A null adapter makes init build a new one, and init(null) hides the
                            // item area and shows the info view.
                            adapter = null;
                            init(null);
                        }
                    });
        }

        // After confirmation the adapter's click handler receives this button view; with nothing
        // loaded, only an alert is shown.
        if (nId == R.id.btnMovie) {
            if (null != itemList && itemList.size() != 0) {
                confirm(R.string.popup_msg_convert, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != adapter) {
                            adapter.onItemClick(view);
                        }
                    }
                });
            } else {
                alert(R.string.popup_msg_convert_select);
            }
        }

        // 多GIF添加
        if (nId == R.id.btnMulti) {
            Intent intent = new Intent(this, MultiPhotoSelectorActivity.class);
            // EXTRA_HAS_GIF_ONLY is passed as true, and the result comes back in onActivityResult
            // under the same request code.
            intent.putExtra(MultiPhotoSelectorActivity.EXTRA_HAS_GIF_ONLY,true);
            startActivityForResult(intent, MultiPhotoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_IMAGE_REQUEST_CODE);
        }

        //添加视频
        if (nId == R.id.btnVideo) {
            Intent intent = new Intent(this, MultiVideoSelectorActivity.class);
            startActivityForResult(intent, MultiVideoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_VIDEO_REQUEST_CODE);
        }

        //将处理结果设为原图
        if (nId == R.id.btnSet) {
            if (null != itemList && itemList.size() != 0) {
                confirm(R.string.popup_msg_change_default, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != adapter) {
                            Message message = Message.obtain(m_CommonHandler, PROCESS_START);
                            m_CommonHandler.sendMessageDelayed(message, 100);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // For each processed output, the matching original is
                                        // replaced by a new item at the adapter's crop path for
                                        // that index, and the output file is copied there. Any
                                        // exception ends the loop and is printed.
                                        for (int i = 0; i < tempList.size(); i++) {
                                            MediaStoreItem tempItem = tempList.get(i);
                                            String tempPath = tempItem.getFilePath();
                                            MediaStoreItem item = new MediaStoreItem();
                                            String objPath = adapter.getCropPath(i);
                                            item.setFilePath(objPath);
                                            itemList.remove(i);
                                            itemList.add(i, item);
                                            FileUtil.copy(tempPath, objPath);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The pager then shows the processed list, with the options
                                    // back at DEFAULT.
                                    if (null != tempList && tempList.size() > 0) {
                                        initDefault(tempList);
                                    } else {
                                        initDefault(itemList);
                                    }
                                }
                            }).start();
                        }
                    }
                });
            } else {
                alert(R.string.popup_msg_images_select);
            }
        }
    }

    /**
     * Processed outputs at the same indices as itemList; null or empty means no processed results
     * exist.
     */
    public ArrayList<MediaStoreItem> tempList;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current state untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // btnMulti's request brings back the picked items; CROP_REQUEST brings back a cropped item.
        if (requestCode == MultiPhotoSelectorActivity.MEDIA_STORE_MULTIPLE_CHOOSE_IMAGE_REQUEST_CODE) {
            //多图片
            ArrayList<MediaStoreItem> list = data.getParcelableArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES);
            if (null == list || list.size() == 0) {
                return;
            }
            // The adapter is dropped so that init creates a fresh one for the new selection; an
            // empty or missing result keeps the current items.
            adapter = null;
            init(list);
        // 单GIF裁剪
        } else if (requestCode == CropActivity.CROP_REQUEST) {
            if (null != adapter) {
                if (null != itemList && itemList.size() > 0) {
                    MediaStoreItem item = data.getParcelableExtra(CropActivity.EXTRA_CROP_ITEM);
                    if (null != item) {
                        // selectedIdx is the page that was cropped, and the returned item replaces
                        // it at the same position.
                        itemList.remove(adapter.selectedIdx);
                        itemList.add(adapter.selectedIdx, item);
                    }
                }
                // The pages now show itemList, so earlier processed results are no longer what
                // save and share take.
                tempList = null;
                initDefault(itemList);
            }

        }
    }

    /**
     * Adopts a new source list or null, clears any processed results, shows or hides the item area
     * and the info view, rebuilds or refreshes the adapter and resets every option spinner except
     * quality. The previous itemList object is cleared first, so callers must pass a different
     * list object.
     */
    private void init(ArrayList<MediaStoreItem> itemList) {

        if (null != tempList) {
            tempList.clear();
            tempList = null;
        }

        if (null != this.itemList) {
            this.itemList.clear();
        }
        this.itemList = itemList;

        findViewById(R.id.itemLayout).setVisibility(View.GONE);
        if (null != itemList && itemList.size() > 0) {
            findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            ViewPager VpImages = findViewById(R.id.ViewPager);
            adapter = new ViewPagerAdapter(this, itemList);
            VpImages.setAdapter(adapter);
        } else {
            adapter.setItems(itemList);
        }

        showSize(itemList);

        mScaleCur = Scale.DEFAULT;
        mScalePre = Scale.DEFAULT;
        mSpeed = Speed.DEFAULT;
        mRotate = Rotate.DEFAULT;

        hasReset = true;
        for (Spinner spinner : mSpinners) {
            if (spinner.getId() != R.id.spinner_quality) {
                spinner.setSelection(0);
            }
        }
        hasReset = false;
    }

    /**
     * The info scroll view is shown only when nothing is loaded.
     */
    private void showSize(final ArrayList<MediaStoreItem> itemList) {
        ScrollView svInfo = findViewById(R.id.svInfo);
        if (null != itemList && itemList.size() > 0) {
            svInfo.setVisibility(View.GONE);
        } else {
            svInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back needs two presses: the first sets isExit, shows a toast and sends _Handler a message
     * one second later; a press while isExit is true finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isExit) {
                finish();
            } else {
                isExit = true;
                Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
                _Handler.sendEmptyMessageDelayed(0, 1000);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets AdmobUtil.isFullAdLoading, calls AdmobUtil.onDestroy and deletes the temp outputs on
     * a worker thread as onCreate does. Glide's memory cache is cleared here on the main thread
     * and its disk cache on a separate thread, as Glide requires for each.
     */
    @Override
    public void onDestroy() {
        AdmobUtil.isFullAdLoading = false;
        AdmobUtil.onDestroy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //clear temps
                    String tempFolder = StorageUtil.getExternalFilesDir(getApplicationContext());
                    File[] files = new File(tempFolder).listFiles();
                    for (File file : files) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        Glide.get(this).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(MainActivity.this).clearDiskCache();
            }
        }).start();

        super.onDestroy();
    }
}
