/*
 * Video selector that inherits the shared multi-media selection screen but hides its accept
 * action, so no merge or return flow starts from this screen.
 */
package com.simple.apps.gif.editor.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.simple.apps.gif.editor.R;

public class MultiVideoSelectorActivity extends MultiMediaSelectorActivity {

    public static final String KEY_MULTI_VIDEOS = "KEY_MULTI_VIDEOS";
    public static final int MEDIA_STORE_MULTIPLE_CHOOSE_VIDEO_REQUEST_CODE = 98;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Hidden after super fills the menu, so the item exists to be found.
        MenuItem trimMenu = menu.findItem(R.id.ic_action_accept);
        trimMenu.setVisible(false);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
