package com.simple.apps.gif.editor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.simple.apps.gif.editor.activity.MainActivity;
import com.simple.apps.gif.editor.activity.MultiPhotoSelectorActivity;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the host set up, generated media, the main screen past consent, waiting. */
public final class Support {
    private Support() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the host, stores consent and grants the permissions MainActivity asks for (a device grants INTERNET and ACCESS_NETWORK_STATE at install). */
    public static void setUp(boolean agreed) {
        Host.setUp();
        if (agreed) {
            app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .edit().putString("agree", "Y").commit();
        }
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A GIF made by ffmpeg, e.g. gif("a.gif", "300x200", 10), 2 s long. */
    public static File gif(String name, String size, int rate) throws Exception {
        return Host.ffmpeg(Files.createTempDirectory("gif").toFile(), name, "testsrc=size=" + size + ":rate=" + rate);
    }

    /** Puts GIFs into the device's gallery and returns them as the media store lists them. */
    public static ArrayList<MediaStoreItem> galleryGifs(File... gifs) throws Exception {
        for (File gif : gifs) {
            Host.addMedia(app(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif, "image/gif", "Pictures/");
        }
        return MediaStoreUtil.getMediaStoreItems(app(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The main screen holding the given gallery items, handed back as the photo selector's choice. */
    public static MainActivity startMainWith(ArrayList<MediaStoreItem> items) {
        MainActivity activity = startMain();
        activity.findViewById(R.id.btnMulti).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putParcelableArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES, items);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work runs on other threads), at most 60 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Uri uri(File file) {
        return Uri.fromFile(file);
    }
}
