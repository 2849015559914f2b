/*
 * Base activity that sends toasts, a single progress dialog, alert dialogs, list adapter refreshes
 * and a press-twice-to-exit prompt through one Handler on the main looper, so other threads reach
 * the UI only by sending messages with the int codes below. SimpleDialog posts itself when it is
 * built. SimpleProgress posts PROCESS_START on show and PROCESS_END on hide, and the handler
 * attaches the built Dialog back to it. onResume either registers a user-present receiver while
 * the lock screen is up or runs the release hooks at once, and onPause unregisters that receiver.
 * onDestroy dismisses any progress dialog, drops pending messages and unbinds the views under
 * getRootViewId().
 */
package com.simple.apps.gif.editor.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.fullscreen.util.SystemUiHider;
import com.simple.apps.gif.editor.util.ViewUnbindHelper;

import java.util.ArrayList;

public abstract class TranslucentActivity extends Activity {
    /**
     * Message what codes handled by m_CommonHandler. Each case casts obj to its payload: a String
     * for TOAST and EXIT_TOAST, or a SimpleProgress, ArrayAdapter, SimpleDialog or AsyncHandler.
     */
    public static final int TOAST = 1, PROCESS_START = 2, PROCESS_END = 3, NOTIFY_DATASET_CHANGED = 4, SHOW_SIMPLE_DIALOG = 5,
            ASYNC_HANDLER = 6, EXIT_TOAST = 7, EXIT_TOAST_CONFIRM = 8;
    public static final int DEFAULT_POSTDELAY_INTERVAL = 300;

    /**
     * m_Toast holds the last TOAST so the next one can cancel it first. m_ExitToast holds the exit
     * prompt, which is cancelled when the confirm window ends, on exit or in finish().
     */
    protected Toast m_Toast, m_ExitToast;
    /**
     * The one progress dialog currently up, or null. PROCESS_START sets it, and PROCESS_END and
     * onDestroy clear it.
     */
    protected Dialog m_ProcessDialog;
    /**
     * Created in onCreate, so getCommonHandler() returns null before that.
     */
    protected Handler m_CommonHandler;
    /**
     * Read once in onCreate, right after super.onCreate. When it is true the action bar is made
     * transparent and hidden, so it only has an effect if it is set before that point.
     */
    public boolean isHidden;

    private static final boolean AUTO_HIDE = false;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    private static final int HIDER_FLAGS = 6;

    private SystemUiHider mSystemUiHider;
    /**
     * Static and shared by every instance. addActivity keeps each activity at most once, in the
     * order of its latest add.
     */
    private static final ArrayList<Activity> activityList = new ArrayList<>();


    /**
     * Posts mHideRunnable on the main thread. delayedHide keeps at most one of these pending.
     */
    private Handler mHideHandler = new Handler(Looper.getMainLooper());
    /**
     * mSystemUiHider is null until setSystemUiHider() has run, so this needs that call first.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };


    /**
     * Holds the texts and button listeners for an alert dialog. Building one posts it straight
     * away, so the handler passed in must be one that handles SHOW_SIMPLE_DIALOG, such as
     * getCommonHandler().
     */
    public static class SimpleDialog {
        private String title, message, okButtonTitle, cancelButtonTitle;
        private DialogInterface.OnClickListener onOkClickListener, onCancelClickListener;

        public SimpleDialog(Handler handler, String title, String message, String okButtonTitle, String cancelButtonTitle, DialogInterface.OnClickListener onOkClickListener,
                            DialogInterface.OnClickListener onCancelClickListener) {
            super();
            this.title = title;
            this.message = message;
            this.okButtonTitle = okButtonTitle;
            this.cancelButtonTitle = cancelButtonTitle;
            this.onOkClickListener = onOkClickListener;
            this.onCancelClickListener = onCancelClickListener;
            // The fields are assigned before posting because the handler's thread can read them as
            // soon as the message is queued. Each instance is therefore shown exactly once, with
            // no separate show call.
            handler.sendMessage(Message.obtain(handler, SHOW_SIMPLE_DIALOG, this));
        }

        public String getCancelButtonTitle() {
            return cancelButtonTitle;
        }

        public DialogInterface.OnClickListener getCancelClickListener() {
            return onCancelClickListener;
        }

        public String getMessage() {
            return message;
        }

        public String getOkButtonTitle() {
            return okButtonTitle;
        }

        public DialogInterface.OnClickListener getOkClickListener() {
            return onOkClickListener;
        }

        public String getTitle() {
            return title;
        }
    }


    /**
     * Describes a progress dialog that is shown and hidden through messages to the common handler.
     * The handler builds the Dialog and stores it with setDialog, so getDialog() is null until
     * PROCESS_START has been handled for this instance.
     */
    public static class SimpleProgress {
        private String title, message;
        private boolean indeterminate, cancelable;
        private DialogInterface.OnCancelListener onCancelListener;
        private Handler handler;
        private Object userData;
        private DialogInterface.OnDismissListener onDismissListener;
        private DialogInterface.OnShowListener onShowListener;
        private Dialog dialog;


        public Boolean getIndeterminate() {
            return indeterminate;
        }

        public Boolean getCancelable() {
            return cancelable;
        }

        /**
         * False until the handler has attached a dialog; after that it follows Dialog.isShowing().
         */
        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public SimpleProgress(Handler handler, String title, String message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
            super();
            this.handler = handler;
            this.title = title;
            this.message = message;
            this.indeterminate = indeterminate;
            this.cancelable = cancelable;
            this.onCancelListener = onCancelListener;
        }

        /**
         * Posts PROCESS_START like show(listener) but leaves the show listener as it was, either
         * null or one set by an earlier call.
         */
        @Deprecated
        public void show() {
            handler.sendMessage(Message.obtain(handler, PROCESS_START, this));
        }

        public void show(DialogInterface.OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            handler.sendMessage(Message.obtain(handler, PROCESS_START, this));
        }

        /**
         * Posts PROCESS_END, which dismisses whatever progress dialog is current, not only the one
         * this instance started.
         */
        public void hide() {
            handler.sendMessage(Message.obtain(handler, PROCESS_END, this));
        }

        public DialogInterface.OnCancelListener getCancelListener() {
            return onCancelListener;
        }


        public Dialog getDialog() {
            return dialog;
        }

        public DialogInterface.OnDismissListener getDismissListener() {
            return onDismissListener;
        }

        public String getMessage() {
            return message;
        }

        public DialogInterface.OnShowListener getShowListener() {
            return onShowListener;
        }

        public String getTitle() {
            return title;
        }

        public Object getUserData() {
            return userData;
        }


        /**
         * The handler reads the title, cancelability and listeners once, while it handles
         * PROCESS_START. Changing them after show() does not affect a dialog that is already
         * built.
         */
        public void setCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }


        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Called from the dialog's own dismiss listener, after its PROCESS_END logic, on every
         * dismiss path.
         */
        public void setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
        }

        public void setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setTitle(String title) {
            this.title = title;
        }


        /**
         * The shown handler never reads this value; it is kept only for callers.
         */
        public void setUserData(Object userData) {
            this.userData = userData;
        }
    }

    /**
     * Cancels any pending hide before posting, so each call restarts the delay. For example, calls
     * at 0 ms and 200 ms with 3000 hide the UI at 3200 ms.
     */
    void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }


    /**
     * Looks up R.id.container, so the content view must already be set.
     */
    void setSystemUiHider() {
        mSystemUiHider = SystemUiHider.getInstance(this, findViewById(R.id.container), HIDER_FLAGS);

        mSystemUiHider.setup();
        mSystemUiHider.show();
        // Every visibility change shows the system UI again, so it stays visible.
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                mSystemUiHider.show();
            }
        });
    }


    /**
     * Hides the status and navigation bars, and the layout flags lay content out as if the bars
     * were absent, so the content does not shift when they come back.
     */
    void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE	        //1024
                | View.SYSTEM_UI_FLAG_IMMERSIVE             //2048
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	//512
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN	//256
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION		//2
                | View.SYSTEM_UI_FLAG_LOW_PROFILE		//1
        );
    }

    /**
     * Keeps the same layout flags as hideSystemUI but drops the hide flags, so the bars reappear
     * over the content without a relayout.
     */
    void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE	        //1024
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	//512
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN	//256
        );
    }


    @SuppressLint({"HandlerLeak", "InlinedApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isHidden) {
            ActionBar bar = getActionBar();
            bar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            bar.hide();
        }

        // Bound to the main looper, so every case runs on the UI thread whichever thread sent the
        // message.
        m_CommonHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TOAST:
                        try {
                            // Cancelling the previous toast makes quick successive messages
                            // replace each other rather than queue up.
                            if (m_Toast != null) {
                                m_Toast.cancel();
                            }
                            m_Toast = Toast.makeText(TranslucentActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                            m_Toast.show();
                        } catch (Exception ex) {
                        }
                        break;
                    case PROCESS_START:
                        synchronized (this) {
                            try {
                                if (m_ProcessDialog != null) {
                                    // Only one progress dialog exists at a time. A start that
                                    // arrives while it is up keeps it, and the next PROCESS_END
                                    // dismisses it. The new SimpleProgress is not attached to it
                                    // and its getDialog() stays null.
                                    return;
                                }
                            } catch (Exception ex) {
                            }
                            final SimpleProgress simpleProgress = (SimpleProgress) msg.obj;
                            try {
                                // A bare dialog with no title bar and a transparent window
                                // background, so only the progressing layout is visible.
                                m_ProcessDialog = new Dialog(TranslucentActivity.this);
                                m_ProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                m_ProcessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                m_ProcessDialog.setContentView(R.layout.progressing);

                                m_ProcessDialog.setTitle(simpleProgress.getTitle());
                                m_ProcessDialog.setCancelable(simpleProgress.getCancelable());
                                m_ProcessDialog.setOnCancelListener(simpleProgress.getCancelListener());
                                m_ProcessDialog.setOnShowListener(simpleProgress.getShowListener());
                                // When the dialog closes by itself (cancel or back key), hide()
                                // posts a PROCESS_END that clears m_ProcessDialog. A dismiss by
                                // PROCESS_END has already cleared the field, so no PROCESS_END
                                // follows that could close a progress shown after it.
                                m_ProcessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (dialog == m_ProcessDialog) {
                                            simpleProgress.hide();
                                        }
                                        if (simpleProgress.getDismissListener() != null) {
                                            simpleProgress.getDismissListener().onDismiss(dialog);
                                        }
                                    }
                                });
                                // The dialog is attached before show() so that the show listener
                                // can already reach it through getDialog().
                                simpleProgress.setDialog(m_ProcessDialog);
                                m_ProcessDialog.show();
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    case PROCESS_END:
                        synchronized (this) {
                            try {
                                if (m_ProcessDialog != null) {
                                    m_ProcessDialog.dismiss();
                                    m_ProcessDialog = null;
                                }
                            } catch (Exception ex) {
                            }
                        }
                        break;
                    case NOTIFY_DATASET_CHANGED:
                        try {
                            // arg1 carries the ListView's id. The adapter is set only on the first
                            // call; later calls just refresh it.
                            ListView listView = findViewById(msg.arg1);
                            ArrayAdapter adapter = (ArrayAdapter) msg.obj;
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                        }
                        break;
                    case SHOW_SIMPLE_DIALOG:
                        final SimpleDialog simpleDialog = (SimpleDialog) msg.obj;
                        try {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TranslucentActivity.this);
                            dialogBuilder.setTitle(simpleDialog.getTitle());
                            dialogBuilder.setMessage(simpleDialog.getMessage());
                            dialogBuilder.setPositiveButton(simpleDialog.getOkButtonTitle(), simpleDialog.getOkClickListener());
                            dialogBuilder.setNegativeButton(simpleDialog.getCancelButtonTitle(), simpleDialog.getCancelClickListener());
                            dialogBuilder.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case ASYNC_HANDLER:
                        try {
                            ((AsyncHandler) msg.obj).onHandleMessage(msg);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case EXIT_TOAST:
                        try {
                            // A pending EXIT_TOAST_CONFIRM marks the 3-second window after the
                            // first prompt, and a second EXIT_TOAST inside that window finishes
                            // the activity. For example, presses at 0 s and 2 s exit, while
                            // presses at 0 s and 4 s just show the prompt again.
                            if (hasMessages(EXIT_TOAST_CONFIRM)) {
                                if (m_ExitToast != null) m_ExitToast.cancel();
                                m_ExitToast = null;
                                finish();
                            } else {
                                m_ExitToast = Toast.makeText(TranslucentActivity.this, (String) msg.obj, Toast.LENGTH_LONG);
                                m_ExitToast.show();
                                // This delayed message acts as the timer: it stays queued for 3000
                                // ms, and when handled it only cancels the prompt.
                                sendMessageDelayed(Message.obtain(this, EXIT_TOAST_CONFIRM), 3000);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case EXIT_TOAST_CONFIRM:
                        try {
                            if (m_ExitToast != null) m_ExitToast.cancel();
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        CommonActivity.addActivity(this);
    }


    @Override
    public void finish() {
        // Toasts are shown by the system and can outlive the activity, so both are cancelled here.
        if (m_Toast != null)
            m_Toast.cancel();
        if (m_ExitToast != null)
            m_ExitToast.cancel();
        // System.gc() is only a request; the line printed after it is the heap's free bytes at
        // that moment.
        System.gc();
        System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
        super.finish();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }


    @Override
    protected void onDestroy() {
        CommonActivity.removeActivity(this);
        // A progress dialog still up and the handler's pending messages would keep this activity.
        if (m_ProcessDialog != null) {
            m_ProcessDialog.dismiss();
            m_ProcessDialog = null;
        }
        // Drops every pending message and callback, including a queued EXIT_TOAST_CONFIRM or
        // PROCESS_START, so none of them runs against the destroyed activity.
        m_CommonHandler.removeCallbacksAndMessages(null);
        if (findViewById(getRootViewId()) != null) {
            System.out.println("Detect view for unbind References");
        } else {
            System.out.println("No view for unbind References");
        }
        // The findViewById check above only logs whether the root view exists; the unbinding uses
        // getRootViewId(), which subclasses may override.
        ViewUnbindHelper.unbindReferences(this, getRootViewId());
        System.gc();
        System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
        super.onDestroy();
    }

    /**
     * Override this to point the unbinding in onDestroy at a different root view.
     */
    protected int getRootViewId() {
        return R.id.container;
    }


    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when onResume found no lock screen, and the catch absorbs
            // it.
            unregisterReceiver(userPresentReceiver);
        } catch (Exception ex) {
        }
        super.onPause();
    }

    /**
     * onReleaseLockScreen runs each time the screen becomes usable after a resume. It follows
     * onUserReleaseLockScreen after an unlock, or onAutoReleaseLockScreen when no lock screen was
     * up.
     */
    protected void onReleaseLockScreen() {}

    protected void onUserReleaseLockScreen() {}

    protected void onAutoReleaseLockScreen() {}

    /**
     * Registered only while the lock screen is up. It unregisters itself on the first
     * ACTION_USER_PRESENT so the hooks run once per unlock, and each hook has its own guard so one
     * failing does not stop the next.
     */
    protected final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                try {
                    unregisterReceiver(userPresentReceiver);
                } catch (Exception ex) {
                }
                try {
                    onUserReleaseLockScreen();
                } catch (Exception ex) {
                }
                try {
                    onReleaseLockScreen();
                } catch (Exception ex) {
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // inKeyguardRestrictedInputMode() is true while the lock screen is showing, so the release
        // hooks wait for the user-present broadcast.
        KeyguardManager mgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (mgr.inKeyguardRestrictedInputMode()) {
            registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        } else {
            onAutoReleaseLockScreen();
            onReleaseLockScreen();
        }
    }

    /**
     * Always looks up R.id.container, even when getRootViewId() is overridden.
     */
    public View getRootView() {
        return findViewById(R.id.container);
    }

    // 第二步将该窗口置入该集合
    public static void addActivity(Activity act) {
        // Removing before adding keeps one entry per activity and moves a re-added activity to the
        // end.
        activityList.remove(act);
        activityList.add(act);
    }

    // 第三步将该窗口从集合中删除
    public static void removeActivity(Activity act) {
        activityList.remove(act);
    }

    // 第四步退出应用程序中的所有界面
    public static void exitAllActivity() {
        // The loop itself removes no entries, and finish() only asks for closing, so the list is
        // not changed while it is iterated.
        for (Activity activity : activityList)
            activity.finish();
    }

    /**
     * Null until onCreate has run.
     */
    public Handler getCommonHandler() {
        return m_CommonHandler;
    }

    /**
     * Callback for ASYNC_HANDLER messages. The handler catches and prints any exception it throws.
     */
    public interface AsyncHandler {
        public void onHandleMessage(android.os.Message msg);
    }
}
