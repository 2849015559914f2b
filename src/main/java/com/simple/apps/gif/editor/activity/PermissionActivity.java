/*
 * Asks the user to agree to the privacy policy and then checks and requests the runtime
 * permissions the app needs, sending the user to system settings when a permission is not granted
 * in the app. On each resume, unless isPassiveChecked is set, it either shows the agreement dialog
 * or, once "agree" is stored as "Y", schedules a permission check. hasPermissions filters the list
 * by API level and then either requests the missing permissions or offers a settings dialog.
 * Results come back through onRequestPermissionsResult and onActivityResult. The permissionDialog
 * field holds the dialog currently open, so a new dialog replaces the old one.
 */
package com.simple.apps.gif.editor.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.simple.apps.gif.editor.R;

public class PermissionActivity extends BaseActivity {
    public boolean isPassiveChecked = false; // INFO:true이면 onResume에서 자동 권한 확인을 하지 않음

    /**
     * Both request codes are accepted by onActivityResult, so either settings route leads back to
     * a re-check.
     */
    public static final int REQUEST_PERMISSIONS = 168;
    public static final int REQUEST_APP_SETTINGS = 192;

    /**
     * Before a new dialog is stored here, the old one is dismissed and cleared, so at most one of
     * these dialogs is tracked at a time.
     */
    private AlertDialog permissionDialog = null;

    /**
     * hasPermissions filters this list by API level: on API 30 the READ_MEDIA pair is skipped and
     * the storage pair is checked, and on API 33 the storage pair is skipped and the READ_MEDIA
     * pair is checked.
     */
    public final String[] requiredPermissions = {
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        if(!isPassiveChecked) {
            // The "Y" value is written by the agreement dialog's yes button below, so after
            // agreeing, later resumes go straight to the permission check.
            if("Y".equals(loadString("agree"))) {
                checkPermissions();
            } else {
                // onResume runs again after the policy page closes, so the old dialog is dismissed
                // here to keep dialogs from stacking.
                if(permissionDialog != null) {
                    permissionDialog.dismiss(); permissionDialog = null;
                }

                permissionDialog = confirm(R.string.popup_msg_agree_msg
                    , R.string.btn_name_no
                    , R.string.menu_privacy_policy
                    , R.string.btn_name_yes
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If no app can open the link, the ActivityNotFoundException is caught
                            // and logged instead of crashing the activity.
                            try {
                                String lang = getResources().getConfiguration().locale.getLanguage();
                                Uri goPage = Uri.parse("http://privacy-policy.example/2?id=" + getPackageName());

                                // Korean locales get page 1 and every other language gets page 2.
                                if("ko".equalsIgnoreCase(lang)) {
                                    goPage = Uri.parse("http://privacy-policy.example/1?id=" + getPackageName());
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, goPage);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The agreement is saved before the request, so if the activity
                            // resumes it checks permissions instead of asking for agreement again.
                            saveString("agree", "Y");
                            ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, REQUEST_PERMISSIONS);
                        }
                    }
                );
                // This replaces the default notice title that confirm set, after the dialog is
                // already shown.
                permissionDialog.setTitle(R.string.popup_msg_agree_tit);
            }
        }

        super.onResume();
    }

    public void checkPermissions() {
        checkPermissions(requiredPermissions);
    }

    /**
     * Runs on the main thread after a 250 ms delay. The boolean result is discarded, because the
     * effect that matters is the request or dialog that hasPermissions(permissions, true) starts.
     * Exceptions are logged and do not propagate.
     */
    public void checkPermissions(final String[] permissions) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    hasPermissions(permissions, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250);
    }

    /**
     * Query-only form: it checks the required list without requesting anything or opening dialogs.
     */
    public boolean hasPermissions() {
        return hasPermissions(requiredPermissions, false);
    }

    /**
     * Walks the list and returns false at the first permission still missing, so later entries are
     * not examined. When requestPermission is true, it passes the whole array, not just the
     * missing entry, to requestPermissions.
     */
    public boolean hasPermissions(String[] permissions, boolean requestPermission) {
        // Below API 23 the loop is skipped and the method returns true without checking anything.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for(String permission : permissions) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Manifest.permission.ACCESS_MEDIA_LOCATION.equals(permission)) { //INFO:30레벨 미만 버전에서는 ACCESS_MEDIA_LOCATION 권한 확인 안 함
                    continue;
                }

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (Manifest.permission.POST_NOTIFICATIONS.equals(permission)
                    || Manifest.permission.READ_MEDIA_IMAGES.equals(permission)
                    || Manifest.permission.READ_MEDIA_VIDEO.equals(permission)
                    || Manifest.permission.READ_MEDIA_AUDIO.equals(permission)
                )) {//INFO:33레벨 미만 버전에서는 POST_NOTIFICATIONS 및 이미지, 동영상, 오디오 권한 확인 안 함
                    continue;
                }

                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                )) { //INFO:33레벨 이상 버전에서는 저장소접근권한 확인 안 함
                    continue;
                }

                // These three entries return their own state at once, which ends the loop, so
                // entries after them are not checked.
                if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                    return Settings.canDrawOverlays(PermissionActivity.this);
                } else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                    return Settings.System.canWrite(PermissionActivity.this);
                } else if (Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS == permission) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    boolean isIgnored = pm.isIgnoringBatteryOptimizations(getPackageName());

                    // When the app is not exempt, the system request screen is opened and the
                    // current state (false) is still returned.
                    if(!isIgnored) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                    return isIgnored;
                } else if(ContextCompat.checkSelfPermission(PermissionActivity.this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(PermissionActivity.this, permission) != PackageManager.PERMISSION_GRANTED
                ) {
                    // When a rationale should be shown, the settings dialog is offered instead of
                    // another request, but only if no tracked dialog is currently showing.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permission)) {
                        if(requestPermission && (permissionDialog == null || !permissionDialog.isShowing())) {
                            goSettings(null, true);
                        }
                    } else if(requestPermission) {
                        ActivityCompat.requestPermissions(PermissionActivity.this, permissions, REQUEST_PERMISSIONS);
                    }
                    // Returns false whether or not a request or dialog was started.
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted, so no re-check happens. After a
        // denial, a needed permission still missing opens the settings dialog: asking again would
        // be refused at once when the user chose not to be asked again.
        if(requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            // The loop breaks at the first denied entry, so the settings dialog opens at most once
            // per result.
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    // The re-check does not request anything and skips entries that do not apply
                    // to this API level, so a denied entry that is skipped does not open settings.
                    if (!hasPermissions(permissions, false)) {
                        goSettings(null, true);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_PERMISSIONS || requestCode == REQUEST_APP_SETTINGS) { //INFO:권한 설정 액티비티에서 다시 돌아올 경우
            // Only passive mode re-checks here, because otherwise onResume already re-runs the
            // check when the user comes back from settings.
            if(isPassiveChecked) {
                checkPermissions();
            }
        }
    }

    /**
     * When popup is true, any tracked dialog is replaced by an exit/move dialog. Exit finishes the
     * activity and Move opens settings for the given permission. Both calls in this class pass
     * null, which leads to the app details screen.
     */
    private void goSettings(final String permission, boolean popup) {
        if(popup) {
            if(permissionDialog != null) {
                permissionDialog.dismiss(); permissionDialog = null;
            }

            permissionDialog = confirm(R.string.popup_msg_permission
                , R.string.btn_name_exit
                , R.string.btn_name_move
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goSettings(permission);
                    }
                }
            );
        } else {
            goSettings(permission);
        }
    }

    private void goSettings(String permission) {
        try {
            // The app details screen is the default target; only overlay, write-settings and
            // notification permissions pick a different screen.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));

            if(Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            } else if(Manifest.permission.WRITE_SETTINGS.equals(permission)) {
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            } else if(Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {//INFO:POST_NOTIFICATIONS 권한은 알림 설정 화면으로 이동
                // Any failure in the notification route falls back to the app details screen, and
                // the return keeps the shared start below from running a second time.
                try {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, REQUEST_PERMISSIONS);
                } catch (Exception e) {
                    e.printStackTrace();
                    goSettings(null);
                }
                return;
            }

            // Single-top with exclude-from-recents keeps the settings screen out of the recents
            // list and avoids stacking it on top of an existing copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_PERMISSIONS);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            // If no details screen can be opened, the general app list is the last fallback,
            // tagged REQUEST_APP_SETTINGS.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
        }
    }

    @Override
    public AlertDialog confirm(int contentID, int cancelID, int okID, DialogInterface.OnClickListener cancelHandler, DialogInterface.OnClickListener okHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(contentID);
        builder.setNegativeButton(cancelID, cancelHandler);
        builder.setPositiveButton(okID, okHandler);
        // Because the dialog cannot be cancelled, back or an outside touch does not close it; only
        // a button does.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        if(dialog != null){
            dialog.show();
        }
        return dialog;
    }

    /**
     * Adds a neutral middle button between cancel and OK; it is otherwise built the same way as
     * the two-button form.
     */
    public AlertDialog confirm(int contentID, int cancelID, int midID, int okID, DialogInterface.OnClickListener cancelHandler, DialogInterface.OnClickListener midHandler, DialogInterface.OnClickListener okHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(contentID);
        builder.setNegativeButton(cancelID, cancelHandler);
        builder.setNeutralButton(midID, midHandler);
        builder.setPositiveButton(okID, okHandler);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        if(dialog != null){
            dialog.show();
        }
        return dialog;
    }
}
