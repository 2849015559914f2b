package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.simple.apps.gif.editor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does (the manifest's MyApplication, then the launcher activity
 * MainActivity) on Robolectric, after the host's stand-ins are set up and a few generated GIFs and
 * one video are put into the device's media store, then writes a screenshot of the first screen to
 * target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("media").toFile();
        Host.addMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Host.ffmpeg(dir, "bars.gif", "testsrc=size=300x200:rate=10"), "image/gif", "Pictures/");
        Host.addMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Host.ffmpeg(dir, "gradient.gif", "smptebars=size=240x240:rate=8"), "image/gif", "Pictures/");
        Host.addMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Host.ffmpeg(dir, "clip.mp4", "testsrc2=size=320x240:rate=25", "-pix_fmt", "yuv420p"), "video/mp4", "Movies/");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the first screen: " + png.getAbsolutePath());
    }
}
