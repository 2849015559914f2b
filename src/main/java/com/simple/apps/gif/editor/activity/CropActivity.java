/*
 * Lets the user pick a crop rectangle for a GIF and writes the cropped GIF with FFmpeg, handing
 * the new file back to the caller as the activity result. onCreate shows the image with Glide and
 * lays a blank bitmap of the same pixel size under a CropImageView, so overlay coordinates are
 * image pixels. Each overlay move updates the shared cropRect field through one listener, which
 * also runs after each spinner preset. The accept action reads cropRect, so a rectangle must have
 * been reported before it is tapped.
 */
package com.simple.apps.gif.editor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.util.DisplayUtil;
import com.simple.apps.gif.editor.util.FFmpegUtil;
import com.simple.apps.gif.editor.util.StorageUtil;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.Locale;

/**
 * Reads the item and its index from the launching intent, and on success returns a MediaStoreItem
 * under EXTRA_CROP_ITEM with RESULT_OK.
 */
public class CropActivity extends CommonActivity implements AdapterView.OnItemSelectedListener {

    public static final String EXTRA_CROP_INDEX = "EXTRA_CROP_INDEX";
    public static final String EXTRA_CROP_ITEM = "EXTRA_CROP_ITEM";
    /**
     * Source item from the intent; onCreate calls getFilePath on it at once, so the launching
     * intent must carry it.
     */
    private MediaStoreItem cropItem;
    public static final int CROP_REQUEST = 0x1234;
    private int cropIndex;
    private String cropPath;
    /**
     * Pixel size of the source image, used to size the blank bitmap and to bound every preset and
     * manual size.
     */
    private Point imageSize;
    /**
     * Blank bitmap given to the crop view only for its dimensions; it is recycled in onDestroy.
     */
    private Bitmap bitmap;
    /**
     * Kept as a field so onRect can call it directly after setting a rectangle programmatically,
     * updating the label and cropRect the same way a drag does.
     */
    private CropImageView.OnSetCropOverlayMovedListener listener;
    /**
     * Holds left and top as usual, but right and bottom carry the crop width and height, which is
     * the form the FFmpeg crop filter takes.
     */
    private Rect cropRect;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_menu, menu);
        // Discard and share from the shared media menu do not apply here, so only accept and back
        // stay visible.
        menu.findItem(R.id.menu_discard).setVisible(false);
        menu.findItem(R.id.menu_file_share).setVisible(false);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_48dp);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);                    
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            cropIndex = intent.getIntExtra(EXTRA_CROP_INDEX, 0);
            cropItem = intent.getParcelableExtra(EXTRA_CROP_ITEM);
            cropPath = cropItem.getFilePath();
        }

        // Queried before the null check on cropItem below, so the item must already be present.
        imageSize = MediaStoreUtil.getImageSize(getApplicationContext(), cropItem);

        TextView imageSizeText = findViewById(R.id.ImageSize);
        String imageText = String.format(Locale.US, "Image Size : %d X %d", imageSize.x, imageSize.y);
        imageSizeText.setText(imageText);

        final TextView cropText = findViewById(R.id.CropText);
        if (cropItem != null) {
            Object uri = cropItem.getUri();
            ImageView view = findViewById(R.id.GifView);
            // A content URI is preferred, and the file path is used when the item has no URI.
            Glide.with(this)
                    .load(uri == null ? cropItem.getFilePath() : uri)
                    .placeholder(R.drawable.empty)
                    .centerInside()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(view);

            // A new ARGB_8888 bitmap is fully transparent, so the Glide image behind it stays
            // visible while the crop view works in the image's own pixel space.
            bitmap = Bitmap.createBitmap(imageSize.x, imageSize.y, Bitmap.Config.ARGB_8888);
            final CropImageView cropImageView = findViewById(R.id.cropImageView);
            // Auto zoom is off so the view does not rescale while the overlay is dragged, which
            // keeps the reported rectangle in image pixels.
            cropImageView.setAutoZoomEnabled(false);
            cropImageView.setImageBitmap(bitmap);

            listener = new CropImageView.OnSetCropOverlayMovedListener() {
                @Override
                public void onCropOverlayMoved(Rect rect) {
                    // The rectangle is turned into width and height here; for example left 100 and
                    // right 500 give a width of 400.
                    int right = (rect.right - rect.left);
                    int bottom = (rect.bottom - rect.top);
                    // Snap to the full image size when within one pixel of it
                    right = (right >= imageSize.x - 1) ? imageSize.x : right;
                    bottom = (bottom >= imageSize.y - 1) ? imageSize.y : bottom;
                    // The label and cropRect both show width and height rather than right and
                    // bottom.
                    String text = String.format(Locale.US, "(X : %d, Y : %d, W : %d, H : %d)", rect.left, rect.top, right, bottom);
                    cropText.setText(text);
                    cropRect = new Rect(rect.left, rect.top, right, bottom);
                }
            };
            cropImageView.setOnSetCropOverlayMovedListener(listener);
        }

        Spinner spinner_ratio = findViewById(R.id.spinner_ratio);
        ArrayAdapter<CharSequence> ratio_adapter = ArrayAdapter.createFromResource(this, R.array.popup_ratio_list, R.layout.simple_spinner_item);
        ratio_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_ratio.setAdapter(ratio_adapter);
        spinner_ratio.setOnItemSelectedListener(this);
        spinner_ratio.setSelection(0);
        spinner_ratio.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // Half a second after each resume the spinner is moved back to the full-image preset,
        // using the handler inherited from the base activity.
        m_CommonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Spinner spinner_ratio = findViewById(R.id.spinner_ratio);
                spinner_ratio.setSelection(0);
            }
        }, 500);

        super.onResume();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        try {

            // Styles the first TextView child of the spinner, which is the shown selection, then
            // applies the chosen preset; a styling error is only logged so the preset still runs.
            int count = adapterView.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = adapterView.getChildAt(i);
                if (v instanceof TextView) {
                    final TextView tv = (TextView) v;
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextColor(Color.WHITE);
                    tv.setSingleLine(true);
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv.setTypeface(null, Typeface.BOLD);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        onRect(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Applies a crop preset: 0 is the whole image with a free ratio, 1 matches the screen's aspect
     * ratio across the full image height, and 2 asks for an exact size centered in the image.
     */
    private void onRect(int position) {
        final CropImageView cropImageView = findViewById(R.id.cropImageView);
        if (position == 0) {
            Rect rect = new Rect(0, 0, imageSize.x, imageSize.y);
            cropImageView.clearAspectRatio();
            cropImageView.setCropRect(rect);
            // Calling the listener by hand makes sure the label and cropRect reflect the rectangle
            // the view settled on.
            if (listener != null)
                listener.onCropOverlayMoved(cropImageView.getCropRect());
        }

        if (position == 1) {
            Point point = DisplayUtil.getScreenSize(this);
            // Width is the image height scaled by the screen ratio, centered horizontally; for an
            // 800x600 image on a 1080x1920 screen, 600*1080/1920 = 337 and left = (800-337)/2 =
            // 231.
            int x = (imageSize.x - (imageSize.y * point.x / point.y)) / 2;
            // As with cropRect, right and bottom hold width and height here, and a negative left
            // from a wide ratio is clamped to 0.
            Rect rect = new Rect((x < 0) ? 0 : x, 0, (imageSize.y * point.x / point.y), imageSize.y);
            cropImageView.setAspectRatio(rect.right, rect.bottom);
            // Converted back to real corner coordinates, so the example gives the rectangle (231,
            // 0, 568, 600).
            cropImageView.setCropRect(new Rect(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom));
            if (listener != null)
                listener.onCropOverlayMoved(cropImageView.getCropRect());
        }

        if (position == 2) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.input_scale, null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.popup_title_input_scale)
                    .setView(customView)
                    .setCancelable(false)
                    .setNegativeButton(R.string.btn_name_cancel, null)
                    .setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText editWidth = customView.findViewById(R.id.editWidth);
                            EditText editHeigh = customView.findViewById(R.id.editHeigh);
                            String stringWidth = editWidth.getText().toString();
                            String stringHeight = editHeigh.getText().toString();
                            // If either field is left empty the dialog closes and the crop is
                            // unchanged.
                            if ("".equals(stringWidth) || "".equals(stringHeight))
                                return;

                            int w = Integer.parseInt(stringWidth.trim());
                            int h = Integer.parseInt(stringHeight.trim());

                            // A size larger than the image, or not positive, is refused with a
                            // toast, and the crop stays as it was.
                            if (imageSize.x < w || imageSize.y < h || w <= 0 || h <= 0) {
                                Toast.makeText(CropActivity.this, R.string.toast_msg_resolution_fail, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Centers the requested size; a 400x300 crop on an 800x600 image gets
                            // left 200 and top 150, and the next line turns it into (200, 150,
                            // 600, 450).
                            Rect rect = new Rect((imageSize.x - w) / 2, (imageSize.y - h) / 2, w, h);
                            // Locking the ratio keeps later drags at the entered proportions.
                            cropImageView.setAspectRatio(w, h);
                            cropImageView.setCropRect(new Rect(rect.left, rect.top, rect.left + rect.right, rect.top + rect.bottom));
                            if (listener != null)
                                listener.onCropOverlayMoved(cropImageView.getCropRect());
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Back leaves without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.ic_action_accept) {
            final CropImageView cropImageView = findViewById(R.id.cropImageView);
            // The rectangle is captured at tap time, so moving the overlay while FFmpeg runs does
            // not change the output.
            final Rect selectedRect = cropRect;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Source setup and path selection run off the UI thread, and FFmpeg is then
                    // started from the UI thread.
                    FFmpegUtil.setSourceMediaStoreItem(getApplicationContext(), cropItem);
                    final String tempPath = cropItem.getTempPath();
                    // The destination depends on the temp path that setSourceMediaStoreItem
                    // prepares, so the source is set up first.
                    final String desPath = getDesPath(tempPath, cropIndex);
                    TextUtils.isEmpty(MediaStoreUtil.getGifFPS(getApplicationContext(), tempPath));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Schedules the base activity's PROCESS_START message 100 ms later,
                            // while FFmpeg starts immediately.
                            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100);

                            // The filter converts to yuv420p and crops to the width and height
                            // rounded down to even values, so 337 becomes trunc(337/2)*2 = 336. It
                            // then scales to that even width with height -2, which keeps the
                            // aspect ratio and also gives an even height. The stream is split so
                            // one copy builds a palette and the other is mapped onto it with bayer
                            // dithering. Audio is dropped.
                            FFmpegUtil.execute(CropActivity.this, new String[]{
                                    "-y",
                                    "-i", tempPath,
                                    "-filter_complex",
                                    String.format(Locale.US, "[0:v]%sformat=yuv420p,crop=trunc(%d/2)*2:trunc(%d/2)*2:%d:%d,scale=trunc(%d/2)*2:-2:flags=lanczos:sws_dither=ed,split[a][b];[a]palettegen=stats_mode=diff[p];[b][p]paletteuse=dither=bayer:bayer_scale=3", "", selectedRect.right, selectedRect.bottom, selectedRect.left, selectedRect.top, selectedRect.right),
                                    "-an",
                                    "-threads",
                                    "0",
                                    desPath
                            }, new FFmpegUtil.FFmpegExecuteListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess() {
                                    // Only the file path is set on the returned item; the caller
                                    // gets no URI.
                                    Intent intent = new Intent();
                                    MediaStoreItem item = new MediaStoreItem();
                                    item.setFilePath(desPath);
                                    intent.putExtra(EXTRA_CROP_ITEM, item);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void onFailure() {

                                }

                                @Override
                                public boolean onFinish(boolean isCancel) {
                                    return false;
                                }
                            });
                        }
                    });
                }
            }).start();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the blank bitmap's pixel memory as soon as the screen goes away instead
        // of waiting for collection.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

    /**
     * For index 3 the name is crop_3.gif in the app's external files directory.
     */
    private String getCropPath(int index) {
        return getCropPath(String.valueOf(index), "gif");
    }

    private String getCropPath(String name, String extname) {
        // Fallback base is the Pictures folder of external storage, used only when the app files
        // directory throws.
        String fileName = StorageUtil.getExternalStorageDirectory(getApplicationContext()) + "/" + Environment.DIRECTORY_PICTURES;
        try {
            fileName = String.format(Locale.US, "%s/crop_%s.%s", StorageUtil.getExternalFilesDir(this), name, extname);
        } catch (Exception e) {
            fileName = String.format(Locale.US, "%s/crop_%s.%s", fileName, name, extname);
            e.printStackTrace();
        }
        try {
            File file = new File(fileName);
            // Creates the parent folders so FFmpeg can write the file; a failure is only logged.
            file.getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;

    }

    /**
     * Picks the output path for a crop index, moving to a second name when that path is the source
     * itself.
     */
    public String getDesPath(String src, int index) {
        String des = getCropPath(index);
        // Never write the result over the source file
        if (src.equals(des)) {
            // For index 3 the output then becomes crop_3_cropped.gif.
            return getCropPath(String.valueOf(index) + "_cropped", "gif");
        }
        return des;
    }
}
