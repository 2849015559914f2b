/*
 * Base activity that does its UI work through one main-looper Handler. Callers post messages
 * tagged with the companion's codes (toast, progress start and end, adapter refresh, simple
 * dialog, async callback, two-step exit toast), and handleMessage carries them out on the main
 * thread. SimpleProgress and SimpleDialog are message payloads: SimpleProgress.show and hide post
 * PROCESS_START and PROCESS_END, and building a SimpleDialog posts SHOW_SIMPLE_DIALOG right away.
 * Results from activity launches and permission requests go to the single callback field, which is
 * cleared after one delivery, so it must be set before each request. onCreate installs the handler
 * and adds the activity to a static list; onDestroy dismisses the progress dialog, drops pending
 * messages and removes the activity from the list.
 */
package com.simple.apps.gif.editor.activity

import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.simple.apps.gif.editor.R
import com.simple.apps.gif.editor.util.AdmobUtil
import com.simple.apps.gif.editor.util.LogUtil
import com.simple.apps.gif.editor.util.StatusBarUtil
import com.simple.apps.gif.editor.util.ViewUnbindHelper
import com.simple.apps.gif.editor.util.media.MediaStoreUtil

/**
 * Subclasses get the shared handler, dialogs and result routing, and may override getRootViewId,
 * the confirm overloads and the three lock-screen hooks.
 */
abstract class CommonActivity : AppCompatActivity() {
    /**
     * Carries options for the single progress dialog: the handler reads showListener,
     * cancelListener and dismissListener when it builds the dialog, then stores the built Dialog
     * back in dialog.
     */
    open class SimpleProgress(private val handler: Handler, var title: String?, var message: String?, var indeterminate: Boolean, var cancelable: Boolean, var cancelListener: DialogInterface.OnCancelListener?) {
        var showListener: DialogInterface.OnShowListener? = null
            private set

        /**
         * Stores the listener before posting so the handler can attach it; if a progress dialog
         * already exists, the start is ignored and this listener is never attached.
         */
        fun show(onShowListener: DialogInterface.OnShowListener?) {
            showListener = onShowListener
            handler.sendMessage(Message.obtain(handler, PROCESS_START, this))
        }

        /**
         * Stays false right after show() returns, because sendMessage only queues the start and
         * the dialog is built later on the main thread.
         */
        val isShowing: Boolean
            get() = dialog != null && dialog!!.isShowing()

        @Deprecated("")
        fun show() {
            handler.sendMessage(Message.obtain(handler, PROCESS_START, this))
        }

        /**
         * PROCESS_END dismisses whatever progress dialog is current, not just the one this object
         * asked for.
         */
        fun hide() {
            handler.sendMessage(Message.obtain(handler, PROCESS_END, this))
        }

        /**
         * Set by the handler when it builds a dialog for this object, and not cleared on dismiss.
         */
        var dialog: Dialog? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
        var userData: Any? = null
    }

    /**
     * Building an instance is enough to show it, because init posts it to the handler. This needs
     * a live handler, so it only works after onCreate has set m_CommonHandler.
     */
    open class SimpleDialog(handler: Handler, val title: String?, val message: String?, val okButtonTitle: String?, val cancelButtonTitle: String?, val okClickListener: DialogInterface.OnClickListener?, val cancelClickListener: DialogInterface.OnClickListener?) {
        init {
            handler.sendMessage(Message.obtain(handler, SHOW_SIMPLE_DIALOG, this))
        }
    }

    /**
     * Gets one result: data is the result Intent for activity launches and a Boolean for
     * permission requests.
     */
    interface ActivityForResultCallback {
        fun callback(resultCode: Int, data: Any?)
    }

    /**
     * Payload for ASYNC_HANDLER; onHandleMessage runs on the main thread with the message itself.
     */
    interface AsyncHandler {
        fun onHandleMessage(msg: Message?)
    }

    /**
     * @param uncaughtExceptionHandler 기존의 Exception handler
     */
    class CustomUncaughtExceptionHandler(private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler) : Thread.UncaughtExceptionHandler {
        /**
         * Sends every exception on to the previous handler, except those that shouldAbsorb
         * matches, which are dropped here.
         */
        override fun uncaughtException(thread: Thread, exception: Throwable) {
            if (!shouldAbsorb(exception)) {
                uncaughtExceptionHandler.uncaughtException(thread, exception)
            }
        }

        private fun shouldAbsorb(e: Throwable): Boolean {
            // Matches on the simple class name only, so the package is not checked; a null simple
            // name, as for an anonymous class, gives false.
            return e::class.simpleName?.let { "CannotDeliverBroadcastException" == it } ?: false
        }
    }

    @JvmField
    var m_CommonHandler: Handler? = null
    /**
     * Holds the latest TOAST toast, which is canceled before the next one so toasts replace each
     * other instead of queueing.
     */
    protected var m_Toast: Toast? = null
    @JvmField
    var m_ProcessDialog: Dialog? = null
    /**
     * Set by the first EXIT_TOAST and canceled by the second one, by EXIT_TOAST_CONFIRM or by
     * finish.
     */
    protected var m_ExitToast: Toast? = null
    var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Registered when the object is built, since registerForActivityResult must run before the
     * activity starts; the result Intent goes to callback.
     */
    var launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (callback != null) {
            callback!!.callback(result.resultCode, result.data)
            callback = null
        }
    }
    var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * Not set in this class; onActivityResult reads it to find the menu_discard item.
     */
    var menu: Menu? = null
    var prefs: SharedPreferences? = null
    /**
     * While true, back on the progress dialog dismisses it, and a dialog built then is cancelable;
     * every dismissal sets it back to false.
     */
    var isFullAds = false
    @JvmField
    var isAdmobShow = false
    @JvmField
    var isRunning = false
    /**
     * Blocks a second cancel prompt while one is open; either prompt button clears it.
     */
    var isDuplicated = false

    @JvmField
    var callback: ActivityForResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is wrapped once; later activities find the wrapper already current.
        if (exceptionHandler !is CustomUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(CustomUncaughtExceptionHandler(exceptionHandler))
        }
        // Always reports RESULT_OK with the Boolean as data, so callers must check data, not the
        // code. Example: {CAMERA=true, RECORD_AUDIO=false} gives false.
        requestPermissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            // A single denied permission makes the result false. An empty map (an interrupted
            // request) is false too.
            var allow = permissions.isNotEmpty()
            for (key in permissions.keys) {
                if (permissions[key] == false) {
                    allow = false
                    break
                }
            }

            if (callback != null) {
                callback!!.callback(Activity.RESULT_OK, allow)
                callback = null
            }
        }

        // On Android 13+ the callback turns back into an onKeyDown for KEYCODE_BACK; because the
        // base onKeyDown returns false while this callback exists, the activity finishes unless a
        // subclass override returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                onBackPressedCallback = object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
                        if (!onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
                            finish()
                        }
                    }
                }
                onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        StatusBarUtil.setStatusBarTransparent(this)

        // Same file that loadString and saveString fall back to, so all three share one
        // preferences store.
        prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        m_CommonHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // obj is the text; canceling the old toast means a quick series shows only the
                    // last message.
                    TOAST -> {
                        try {
                            if (m_Toast != null) m_Toast!!.cancel()
                            m_Toast = Toast.makeText(this@CommonActivity, msg.obj as String?, Toast.LENGTH_SHORT)
                            m_Toast!!.show()
                        } catch (e: Exception) {
                        }
                    }

                    // Only one progress dialog exists at a time: a start while it is up keeps
                    // it, and the next PROCESS_END dismisses it. The return leaves handleMessage
                    // entirely. A SimpleProgress sent as obj gets the dialog and its listeners.
                    PROCESS_START -> synchronized(this) {
                        try {
                            if (m_ProcessDialog != null) {
                                return
                            }
                        } catch (e: Exception) {
                        }
                        // obj is optional; without a SimpleProgress the dialog is built with no
                        // caller listeners.
                        val progress = msg.obj as? SimpleProgress

                        try {
                            // Each new dialog starts with the duplicate guard cleared.
                            isDuplicated = false
                            m_ProcessDialog = Dialog(this@CommonActivity)
                            m_ProcessDialog?.run {
                                requestWindowFeature(Window.FEATURE_NO_TITLE)
                                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                setContentView(R.layout.progressing)
                                setTitle(R.string.popup_msg_processing)

                                // Returns true for every key, so the dialog never closes by
                                // itself. With isFullAds set, back dismisses it first; back can
                                // then still lead to the cancel prompt.
                                val keyListener = DialogInterface.OnKeyListener dialog@{ dialog, keyCode, _ ->
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (isFullAds) {
                                            dialog?.dismiss()
                                            if (m_ProcessDialog != null) {
                                                m_ProcessDialog!!.dismiss()
                                                m_ProcessDialog = null
                                            }
                                            isFullAds = false
                                        }

                                        // The first back sets the guard and later backs are
                                        // swallowed. If isRunning is false, nothing clears it
                                        // until the next dialog is built.
                                        if (isDuplicated) {
                                            return@dialog true
                                        } else {
                                            isDuplicated = true
                                        }

                                        if (isRunning) {
                                            // Goes through the overridable confirm(Int, ...), so a
                                            // subclass that overrides it changes this prompt too.
                                            confirm(R.string.popup_msg_processing_cancel,
                                                    { _, _ -> isDuplicated = false }
                                            ) { _, _ ->
                                                if (isRunning) {
                                                    isRunning = false
                                                }
                                                isDuplicated = false
                                            }
                                        }
                                    }
                                    return@dialog true
                                }
                                setOnKeyListener(keyListener)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    try {
                                        // Registered on the dialog's own back dispatcher at
                                        // overlay priority and sends back into the same key
                                        // listener; m_ProcessDialog may already be null here,
                                        // which the listener's dialog?.dismiss() allows.
                                        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, OnBackInvokedCallback {
                                            val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
                                            keyListener.onKey(m_ProcessDialog, KeyEvent.KEYCODE_BACK, event)
                                        })
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                // Every dismissal, PROCESS_END included, clears isFullAds before
                                // passing the event to the caller's listener.
                                setOnDismissListener {
                                    isFullAds = false
                                    progress?.dismissListener?.onDismiss(it)
                                }
                                setOnShowListener(progress?.showListener)
                                setOnCancelListener(progress?.cancelListener)
                                progress?.dialog = this
                                // Cancelable only if isFullAds was true when the dialog was built.
                                setCancelable(isFullAds)
                                show()
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // Does nothing when no dialog is up, so an extra end has no effect; the next
                    // PROCESS_START can then build a new dialog.
                    PROCESS_END -> synchronized(this) {
                        try {
                            if (m_ProcessDialog != null) {
                                m_ProcessDialog!!.dismiss()
                                m_ProcessDialog = null
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // arg1 is the ListView id and obj its ArrayAdapter. The adapter is attached
                    // only if the list has none, then refreshed; a missing view or wrong obj type
                    // is caught and ignored.
                    NOTIFY_DATASET_CHANGED -> try {
                        val listView = findViewById<ListView>(msg.arg1)!!
                        val list = msg.obj as ArrayAdapter<*>
                        if (listView.adapter == null) {
                            listView.adapter = list
                        }
                        list.notifyDataSetChanged()
                    } catch (e: Exception) {
                    }

                    SHOW_SIMPLE_DIALOG -> {
                        val dialog = msg.obj as SimpleDialog
                        try {
                            val builder = AlertDialog.Builder(this@CommonActivity)
                            builder.setTitle(dialog.title)
                            builder.setMessage(dialog.message)
                            builder.setPositiveButton(dialog.okButtonTitle, dialog.okClickListener)
                            builder.setNegativeButton(dialog.cancelButtonTitle, dialog.cancelClickListener)
                            builder.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    ASYNC_HANDLER -> try {
                        (msg.obj as AsyncHandler).onHandleMessage(msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Two-step exit: the first message shows obj and schedules EXIT_TOAST_CONFIRM
                    // 3000 ms later, and a second one while that is still pending finishes the
                    // activity. Example: presses at 0 ms and 2000 ms finish; a second press at
                    // 3500 ms only shows the toast again.
                    EXIT_TOAST -> try {
                        if (hasMessages(EXIT_TOAST_CONFIRM)) {
                            if (m_ExitToast != null) {
                                m_ExitToast!!.cancel()
                                m_ExitToast = null
                            }
                            finish()
                            return
                        }
                        m_ExitToast = Toast.makeText(this@CommonActivity, msg.obj as String?, Toast.LENGTH_SHORT)
                        m_ExitToast!!.show()
                        sendMessageDelayed(Message.obtain(this, EXIT_TOAST_CONFIRM), 3000)
                    } catch (e: Exception) {
                    }

                    // Once this has run, hasMessages is false, so the window for a confirming
                    // second press is closed.
                    EXIT_TOAST_CONFIRM -> try {
                        if (m_ExitToast != null) m_ExitToast!!.cancel()
                    } catch (e: Exception) {
                    }
                }
            }
        }
        // Adding comes last, after the handler exists; addActivity moves an activity already in
        // the list to the end.
        addActivity(this)
    }

    override fun onResume() {
        AdmobUtil.makeAdver(this)

        if (isAdmobShow) {
            isAdmobShow = false
        }
        super.onResume()

        // While the keyguard restricts input, the release hooks wait for ACTION_USER_PRESENT;
        // otherwise the automatic hook and then the general hook run now.
        val manager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // If you have locked
        if (manager.inKeyguardRestrictedInputMode()) {
            // Registered on each locked resume; onPause unregisters it, and its catch covers the
            // case where it was never registered.
            registerReceiver(userPresentReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
        }
        // Is that not locked.
        else {
            onAutoReleaseLockScreen()
            onReleaseLockScreen()
        }
    }

    override fun onPause() {
        AdmobUtil.onPause()
        try {
            unregisterReceiver(userPresentReceiver)
        } catch (ignore: java.lang.Exception) {
        }
        super.onPause()
    }

    /**
     * Empty hooks: the first runs on an unlocked resume, the third when the user unlocks later,
     * and onReleaseLockScreen runs in both cases, always last.
     */
    protected open fun onAutoReleaseLockScreen() {}
    protected open fun onReleaseLockScreen() {}
    protected open fun onUserReleaseLockScreen() {}

    //#region A method for supporting the back button
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // On Android 13+ with the back callback in place, this returns false for every key, so the
        // base class handles no keys there.
        if (onBackPressedCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return false
        }

        return super.onKeyDown(keyCode, event)
    }
    //#endregion A method for supporting the back button

    fun getCommonHandler(): Handler? {
        return m_CommonHandler
    }

    /**
     * onDestroy uses this to find the view tree to unbind; a subclass whose root has another id
     * overrides it.
     */
    protected open fun getRootViewId(): Int {
        return R.id.container
    }

    fun getRootView(): View? {
        // Looks up R.id.container directly and returns null when the layout has no such view.
        return this.findViewById<View>(R.id.container)
    }

    /**
     * Creates the preferences if called before onCreate set them; a missing key returns null.
     */
    fun loadString(key: String): String? {
        if (prefs == null) {
            prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        }
        return prefs!!.getString(key, null)
    }

    fun saveString(key: String, value: String?) {
        if (prefs == null) {
            prefs = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        }
        val editor = prefs!!.edit()
        editor.putString(key, value)
        // commit writes synchronously and blocks until the write finishes.
        editor.commit()
    }

    /**
     * Not cancelable, so only the OK button closes it.
     */
    fun alert(message: String?) {
        val builder = AlertDialog.Builder(this@CommonActivity)
        builder.setTitle(R.string.popup_title_noti)
        builder.setMessage(message)
        builder.setNegativeButton(R.string.btn_name_ok, null)
        builder.setCancelable(false)
        builder.create()
        builder.show()
    }

    open fun alert(messageId: Int) {
        val builder = AlertDialog.Builder(this@CommonActivity)
        builder.setTitle(R.string.popup_title_noti)
        builder.setMessage(messageId)
        builder.setNegativeButton(R.string.btn_name_ok, null)
        builder.setCancelable(false)
        builder.create()
        builder.show()
    }


    /**
     * itemId is an array resource and checkedItem is the preselected index; the listener gets the
     * tapped index, and selecting an item does not close the dialog.
     */
    fun alert(titleId: Int, itemId: Int, checkedItem: Int, listener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(this@CommonActivity)
        builder.setTitle(titleId)
        builder.setSingleChoiceItems(itemId, checkedItem, listener)
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.btn_name_cancel, null)
        builder.create()
        builder.show()
    }

    /**
     * Returns the shown dialog so the caller can dismiss it; not cancelable, so one of the two
     * buttons must close it.
     */
    fun confirm(message: String?, cancelListener: DialogInterface.OnClickListener?, okListener: DialogInterface.OnClickListener?): AlertDialog {
        val builder = AlertDialog.Builder(this@CommonActivity)
        builder.setTitle(R.string.popup_title_noti)
        builder.setMessage(message)
        builder.setNegativeButton(R.string.btn_name_cancel, cancelListener)
        builder.setPositiveButton(R.string.btn_name_ok, okListener)
        builder.setCancelable(false)
        builder.create()
        return builder.show()
    }

    open fun confirm(messageId: Int, cancelListener: DialogInterface.OnClickListener?, okListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(this@CommonActivity)
        builder.setTitle(R.string.popup_title_noti)
        builder.setMessage(messageId)
        builder.setNegativeButton(R.string.btn_name_cancel, cancelListener)
        builder.setPositiveButton(R.string.btn_name_ok, okListener)
        builder.setCancelable(false)
        builder.create()
        builder.show()
    }

    open fun confirm(messageId: Int, cancelButtonId: Int, okButtonId: Int, cancelListener: DialogInterface.OnClickListener?, okListener: DialogInterface.OnClickListener?): AlertDialog? {
        val builder = AlertDialog.Builder(this@CommonActivity)
        builder.setTitle(R.string.popup_title_noti)
        builder.setMessage(messageId)
        builder.setNegativeButton(cancelButtonId, cancelListener)
        builder.setPositiveButton(okButtonId, okListener)
        builder.setCancelable(false)
        builder.create()
        return builder.show()
    }

    /**
     * Message codes for m_CommonHandler; each must stay distinct for the when in handleMessage to
     * route correctly.
     */
    companion object {
        private const val TAG = "CommonActivity"
        const val TOAST = 1
        const val PROCESS_START = 2
        const val PROCESS_END = 3
        const val NOTIFY_DATASET_CHANGED = 4
        const val SHOW_SIMPLE_DIALOG = 5
        const val ASYNC_HANDLER = 6
        const val EXIT_TOAST = 7
        const val EXIT_TOAST_CONFIRM = 8

        const val IS_VERSION_CODES_Q_R_OVER_TEST = false

        const val DEFAULT_POSTDELAY_INTERVAL = 300

        /**
         * Holds live activities strongly until onDestroy calls removeActivity.
         */
        private val activityList = ArrayList<Activity>()

        /**
         * Compares by identity, so an activity already in the list is moved to the end instead of
         * being added twice.
         */
        @JvmStatic
        fun addActivity(activity: Activity) {
            val iter = activityList.iterator()
            while (iter.hasNext()) {
                if (iter.next() === activity) {
                    iter.remove()
                    break
                }
            }
            activityList.add(activity)
        }

        @JvmStatic
        fun removeActivity(activity: Activity) {
            activityList.remove(activity)
        }

        @JvmStatic
        fun exitAllActivity() {
            val iter = activityList.iterator()
            while (iter.hasNext()) {
                val activity = iter.next()
                activity.finish()
            }
        }
    }

    override fun onApplyThemeResource(theme: Resources.Theme?, resid: Int, first: Boolean) {
        super.onApplyThemeResource(theme, resid, first)
    }

    /**
     * Unregisters itself first so it fires once per locked resume, then runs the user hook before
     * the general one; each step has its own catch, so a failing hook does not stop the next.
     */
    protected val userPresentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (Intent.ACTION_USER_PRESENT == intent.action) {
                // First to unregister.
                try {
                    unregisterReceiver(this)
                } catch (ignore: Exception) {
                }

                // Remove the restriction screen lock.
                try {
                    onUserReleaseLockScreen()
                } catch (ignore: Exception) {
                }

                try {
                    onReleaseLockScreen()
                } catch (ignore: Exception) {
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The callback gets every result, cancels included; the tree-URI step below runs only for
        // RESULT_OK.
        if (callback != null) {
            callback!!.callback(resultCode, data)
            callback = null
        }

        if (resultCode != RESULT_OK) {
            return
        }

        // Once a tree URI has been stored, re-run the discard action of the media selector
        if (requestCode == 113 && MediaStoreUtil.addTreeUri(applicationContext, data) && this is MultiMediaSelectorActivity) {
            val menu = this.menu
            // Nothing happens if no menu was stored or it has no menu_discard item.
            if (menu != null) {
                val item: MenuItem? = menu.findItem(R.id.menu_discard)
                if (item != null) {
                    onOptionsItemSelected(item)
                }
            }
        }
    }

    override fun finish() {
        // Canceling both toasts keeps them from staying on screen after the activity closes.
        if (m_Toast != null)
            m_Toast!!.cancel()
        if (m_ExitToast != null)
            m_ExitToast!!.cancel()

        // System.gc only asks for a collection; the free-memory value is just logged.
        System.gc()
        LogUtil.d(TAG, "Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory())
        super.finish()
    }

    override fun onDestroy() {
        removeActivity(this)
        // A progress dialog still up and the handler's pending messages would keep this activity.
        m_ProcessDialog?.dismiss()
        m_ProcessDialog = null
        m_CommonHandler?.removeCallbacksAndMessages(null)

        // Only prints whether the root view exists; unbinding runs either way.
        when (findViewById<View>(getRootViewId())) {
            null -> println("No view for unbind References")
            else -> println("Detect view for unbind References")
        }
        ViewUnbindHelper.unbindReferences(this, getRootViewId())
        System.gc()
        println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory())
        super.onDestroy()
    }
}
