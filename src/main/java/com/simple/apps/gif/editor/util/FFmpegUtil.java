/*
 * Runs FFmpeg commands for a CommonActivity and reads media details through FFprobe. A command
 * string has its __SRC_PATH__ and __DES_PATH__ tokens filled in and is split into arguments. It is
 * then handed to the array-based execute, which takes a CPU wake lock, starts one work request
 * through WorkerUtil and runs FFmpeg inside that request's doWork callback. Statistics updates
 * drive the percentage shown in the activity's process dialog, and they also poll
 * activity.isRunning so that clearing it cancels FFmpeg. When FFmpeg returns, the result code is
 * handled on the UI thread, where listener callbacks fire, PROCESS_END reaches m_CommonHandler,
 * and a status notification is posted if the app is not in the foreground.
 */
package com.simple.apps.gif.editor.util;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.simple.apps.gif.editor.MyApplication;
import com.simple.apps.gif.editor.R;
import com.simple.apps.gif.editor.activity.CommonActivity;
import com.simple.apps.gif.editor.util.media.MediaStoreItem;
import com.simple.apps.gif.editor.util.media.MediaStoreUtil;
import com.simple.apps.gif.editor.worker.BaseWorker;
import com.simple.apps.gif.editor.worker.WorkerUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FFmpegUtil {
    private static final String TAG = "FFmpegUtil";

    /**
     * onStart, then onSuccess or onFailure, then onFinish. A canceled run (code 255) skips both
     * onSuccess and onFailure and gets only onFinish(true). Returning false from onFinish clears
     * isRunning and sends PROCESS_END.
     */
    public static interface FFmpegExecuteListener {
        /**
         * onStart is called directly from the doWork callback, before isRunning is set. The other
         * three callbacks are called inside a runOnUiThread block.
         */
        void onStart();
        void onSuccess();
        void onFailure();
        boolean onFinish(boolean isCancel);
    }

    /**
     * Gives the item a temp path FFmpeg can read. An empty file path is stored as the temp path
     * unchanged. A path that FileUtil resolves to a readable file is used directly. Otherwise
     * MediaStoreUtil writes the content to a path from CommonUtil.getExternalFilesDir with the
     * same extension. If that write succeeds, both the file path and the temp path point to the
     * copy.
     */
    public static void setSourceMediaStoreItem(Context context, MediaStoreItem sourceMediaStoreItem) {
        if (sourceMediaStoreItem != null) {
            String filePath = sourceMediaStoreItem.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                sourceMediaStoreItem.setTempPath(filePath);
            } else {
                try {
                    filePath = FileUtil.getReadableFilePath(context, filePath);
                    // A resolved path counts only if the file exists and canRead passes. Anything
                    // else falls through to the copy below.
                    if (!TextUtils.isEmpty(filePath) && new File(filePath).canRead()) {
                        sourceMediaStoreItem.setTempPath(filePath);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String extension = FileUtil.getFileExtensionFromUrl(filePath);
                final String path = CommonUtil.getExternalFilesDir(context, extension);
                // The temp path is set to the copy's location before the write and is reset to
                // filePath if MediaStoreUtil.write returns false.
                sourceMediaStoreItem.setTempPath(path);
                if (MediaStoreUtil.write(context, sourceMediaStoreItem, path)) {
                    sourceMediaStoreItem.setFilePath(path);
                } else {
                    sourceMediaStoreItem.setTempPath(filePath);
                    LogUtil.e("File copy failed...");
                }
            }
        }
    }

    /*****************************************************************************************
        FFmpeg Command Method
    *****************************************************************************************/
    public static void execute(CommonActivity activity,
                               String command, String srcPath, String desPath,
                               FFmpegExecuteListener listener) {
        // Duration 0 turns off the percentage text. Index 0 of total 1 marks a single run rather
        // than one step of a batch.
        execute(activity, command, srcPath, desPath, 0, 0, 1, listener);
    }

    public static void execute(CommonActivity activity,
                               String command, String srcPath, String desPath, float duration,
                               FFmpegExecuteListener listener) {
        // Passing a positive duration enables percentage text for a single run.
        execute(activity, command, srcPath, desPath, duration, 0, 1, listener);
    }

    public static void execute(CommonActivity activity,
                               String command, String srcPath, String desPath,
                               int index, int total, FFmpegExecuteListener listener) {
        // Used for batches: there is no percentage without a duration, but index and total are
        // still passed on.
        execute(activity, command, srcPath, desPath, 0, index, total, listener);
    }

    public static void execute(CommonActivity activity,
                               String command, String srcPath, String desPath, float duration,
                               int index, int total, FFmpegExecuteListener listener) {
        command.replace("   ", " ").replace("  ", " ");
        // Runs of spaces collapse to one before splitting, so each token becomes one argument. For
        // example, "-i  __SRC_PATH__ -y __DES_PATH__" gives four elements. A leading space would
        // still yield an empty first element, because split keeps leading empty strings.
        String[] commandContainer = command.replaceAll(" +", " ").split(" ");
        for (int i = 0; i < commandContainer.length; i++) {
            // Paths are substituted after the split, inside single tokens, so a path containing
            // spaces stays one argument. A null path leaves its placeholder text in place.
            if (srcPath != null) {
                commandContainer[i] = commandContainer[i].replace("__SRC_PATH__", srcPath);
            }
            if (desPath != null) {
                commandContainer[i] = commandContainer[i].replace("__DES_PATH__", desPath);
            }
        }
        execute(activity, commandContainer, duration, index, total, listener);
    }

    public static void execute(CommonActivity activity,
                               String[] command, FFmpegExecuteListener listener) {
        // Same defaults as the string overloads: no duration, single run.
        execute(activity, command, 0, 0, 1, listener);
    }

    public static void execute(CommonActivity activity,
                               String[] command, float duration, FFmpegExecuteListener listener) {
        execute(activity, command, duration, 0, 1, listener);
    }

    public static void execute(CommonActivity activity,
                               String[] command, int index, int total, FFmpegExecuteListener listener) {
        execute(activity, command, 0, index, total, listener);
    }

    public static void execute(CommonActivity activity,
                               String[] command, float duration,
                               int index, int total, FFmpegExecuteListener listener) {
        // The joined string exists only for the log line and starts with a space. FFmpeg receives
        // the original array.
        String mCommand = "";
        for (int i = 0; i < command.length; i++) {
            mCommand = mCommand + " " + command[i];
        }
        LogUtil.e("FFmpeg Command", mCommand);


        // The wake lock is held for the whole run and released on the UI thread once the result
        // code has been handled.
        WakeLockUtil.acquireCpuWakeLock(
                activity, activity.getWindow());

        // The Data carries only a fixed marker. The command, duration and listener reach the work
        // through this anonymous callback's captured variables.
        final Data inputData = new Data.Builder().putString("WORK_PARAMS", "data").build();
        final OneTimeWorkRequest workRequest = WorkerUtil.getOneTimeWorkRequest(inputData, 0);
        final List<OneTimeWorkRequest> workRequests = Arrays.asList(workRequest);
        WorkerUtil.doWork(activity, workRequests, new WorkerUtil.WorkerListener() {
            @Override
            public ListenableWorker.Result doWork(BaseWorker worker, boolean stopped) {
                if (listener != null) {
                    listener.onStart();
                }

                // isRunning is set before FFmpeg starts, so the statistics callback sees true
                // until the activity or a result branch clears it.
                activity.isRunning = true;
                // The statistics and log callbacks are set on mobile-ffmpeg's static Config on
                // each run, so the latest execute call's callbacks are the ones in effect.
                Config.enableStatisticsCallback(new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With duration at or below zero, no progress text is written, but
                                // the cancellation check below still runs on each update.
                                if (duration > 0) {
                                    TextView textView = null;
                                    try {
                                        if (activity.m_ProcessDialog != null) {
                                            textView = activity.m_ProcessDialog.findViewById(R.id.ProgressText);
                                        }
                                        if (textView != null) {
                                            // statistics.getTime() is divided by duration, so both
                                            // must use the same unit. For example, time 5000 with
                                            // duration 20000 gives 25. In a batch with index 1 and
                                            // total 3, the text becomes "25% (2 / 3)".
                                            int progress = (int) (statistics.getTime() / duration * 100);
                                            LogUtil.e("message", String.format(Locale.US, "%d%%", progress));
                                            // A single run shows the processing string until
                                            // progress rises above 0. A batch shows the percentage
                                            // even at 0% so the step count stays visible.
                                            if (total == 1) {
                                                if (progress > 0) {
                                                    textView.setText(String.format(Locale.US, "%d%%", progress));
                                                } else {
                                                    textView.setText(R.string.popup_msg_processing);
                                                }
                                            } else {
                                                textView.setText(String.format(Locale.US, "%d%% (%d / %d)", progress, index + 1, total));
                                            }
                                            textView.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (textView != null) {
                                            textView.setText(R.string.popup_msg_processing);
                                        }
                                    }
                                }

                                // Cancellation only takes effect when a statistics update arrives.
                                // It then stops FFmpeg and sends PROCESS_END after about 200 ms (100
                                // ms post plus 100 ms message delay).
                                if (!activity.isRunning) {
                                    FFmpeg.cancel();
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.m_CommonHandler.sendMessageDelayed(
                                                    Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                        }
                                    }, 100);
                                }
                            }
                        });
                    }
                });
                // FFmpeg log lines are forwarded to LogUtil.i. The level set next limits them to
                // errors.
                Config.enableLogCallback(new LogCallback() {
                    @Override
                    public void apply(LogMessage message) {
                        LogUtil.i("mobile-ffmpeg", message.getText());
                    }
                });
                Config.setLogLevel(Level.AV_LOG_ERROR);
                // mobile-ffmpeg's FFmpeg.execute blocks until the command ends or is canceled. The
                // outcome is read afterwards through Config.getLastReturnCode.
                FFmpeg.execute(command);

                // Result handling is posted to the UI thread. doWork returns success right after
                // posting, whatever FFmpeg's result code.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Config.printLastCommandOutput(Log.ERROR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Code 0 is treated as success and 255 as cancellation. Every other code
                        // takes the failure branch.
                        int resultCode = Config.getLastReturnCode();
                        try {
                            if (resultCode == 0) {
                                LogUtil.e("ExecuteFFmpeg", "onSuccess");
                                if (activity.m_ProcessDialog != null) {
                                    final TextView ProgressText
                                            = activity.m_ProcessDialog.findViewById(R.id.ProgressText);
                                    // "100%" is written only when a duration was given, matching
                                    // the condition under which progress text was shown.
                                    if (ProgressText != null && duration > 0) {
                                        if (total == 1) {
                                            ProgressText.setText("100%");
                                        } else {
                                            ProgressText.setText(String.format(Locale.US, "100% (%d / %d)", index + 1, total));
                                        }
                                    }
                                }
                                if (listener != null) {
                                    listener.onSuccess();
                                }

                            } else if (resultCode == 255) {
                                LogUtil.e("ExecuteFFmpeg", "onCancel");
                                // A cancel does not call onFailure. It only clears isRunning and
                                // sends PROCESS_END.
                                activity.isRunning = false;
                                // Like the failure branch, this posts PROCESS_END about 200 ms
                                // ahead. Because this code already runs on the main looper, the
                                // message cannot arrive before onFinish below has returned.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.m_CommonHandler.sendMessageDelayed(
                                                Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                    }
                                }, 100);
                            } else {
                                LogUtil.e("ExecuteFFmpeg", "onFailure result code is " + resultCode);

                                // isRunning is cleared and PROCESS_END is scheduled before
                                // onFailure is called. The posted runnable runs only after this
                                // UI-thread block finishes, so onFailure and onFinish run before
                                // the message arrives.
                                activity.isRunning = false;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.m_CommonHandler.sendMessageDelayed(
                                                Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                    }
                                }, 100);

                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The wake lock is released for every result code, including after an
                        // exception in the branches above, and before onFinish is called.
                        WakeLockUtil.releaseCpuLock();

                        if (listener != null) {
                            // Return code 255 means FFmpeg was canceled; a false result from onFinish ends the progress here.
                            boolean isCanceled = resultCode == 255;
                            boolean endProgress = !listener.onFinish(isCanceled);
                            // For a cancel or failure, PROCESS_END has already been scheduled
                            // above. A false return from onFinish schedules a second one.
                            if (endProgress) {
                                activity.isRunning = false;
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.m_CommonHandler.sendMessageDelayed(
                                                Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                                    }
                                }, 100);
                            }
                        }

                        // The notification path runs only while the activity is not finished.
                        // Foreground state comes from MyApplication and is treated as false if the
                        // application is another type or the check throws.
                        if (!CommonUtil.isActivityFinished(activity)) {
                            boolean isForeground = false;
                            try {
                                isForeground = activity.getApplication() instanceof MyApplication &&
                                        ((MyApplication) activity.getApplication()).isForeground();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (isForeground) {
                                    LogUtil.e(TAG, "isForeground");
                                } else {
                                    LogUtil.e(TAG, "isBackground");
                                    // The intent targets the same activity class. With
                                    // FLAG_ACTIVITY_SINGLE_TOP, an instance already at the top of
                                    // its task gets the intent through onNewIntent instead of a
                                    // new instance being created.
                                    final Class<?> cls = activity.getClass();
                                    Intent intent = new Intent(activity.getApplicationContext(), cls);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // FLAG_ONE_SHOT lets the PendingIntent be sent only once, so
                                    // tapping the notification opens the activity a single time.
                                    int intentFlag = PendingIntent.FLAG_ONE_SHOT;
                                    PendingIntent pendingIntent = PendingIntent.getActivity(
                                            activity.getApplicationContext(), 0, intent, intentFlag);
                                    CommonUtil.makeStatusNotification(activity.getApplicationContext(),
                                            activity.getString(R.string.app_name),
                                            activity.getString(R.string.toast_msg_save_video),
                                            pendingIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            LogUtil.e(TAG, "isActivityFinished");
                        }
                    }
                });

                return ListenableWorker.Result.success();
            }
            @Override
            public void doFinish() {

            }

            @Override
            public void doResult(boolean success, WorkInfo workInfo) {
                if (success) {
                    workInfo.getId().equals(workRequest.getId());
                }
            }
        });
    }

    /*****************************************************************************************
        Video Meta Information
     *****************************************************************************************/
    public static MediaInformation getMediaInformation(Context context, Uri mediaUri) {
        // Returns null for a null uri, or when resolving the path or probing throws.
        MediaInformation mediaInformation = null;
        if (mediaUri != null) {
            try {
                // A content uri's path is no file path: FFprobe reads it through its saf: form.
                String path = ContentResolver.SCHEME_CONTENT.equals(mediaUri.getScheme())
                        ? Config.getSafParameterForRead(context, mediaUri) : mediaUri.getPath();
                mediaInformation = FFprobe.getMediaInformation(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mediaInformation;
    }

    /**
     * FFprobe reads the path directly first. If the path is empty or probing yields null or
     * throws, MediaStoreUtil maps the path to a content uri and the uri overload is tried.
     */
    public static MediaInformation getMediaInformation(Context context, String filePath) {
        MediaInformation mediaInformation = null;
        try {
            if (!TextUtils.isEmpty(filePath)) {
                mediaInformation = FFprobe.getMediaInformation(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaInformation == null) {
            Uri fileUri = MediaStoreUtil.getContentUri(context, filePath);
            mediaInformation = getMediaInformation(context, fileUri);
        }
        return mediaInformation;
    }

    /**
     * Returns the first stream whose type equals "video", ignoring case. It returns null when
     * mediaInformation is null, when no such stream exists, or when reading the streams throws.
     */
    public static StreamInformation getVideoStreamInformation(MediaInformation mediaInformation) {
        if (mediaInformation != null) {
            try {
                List<StreamInformation> mStreamInformationList = mediaInformation.getStreams();
                for (StreamInformation streamInformation : mStreamInformationList) {
                    if ("video".equalsIgnoreCase(streamInformation.getType())) {
                        return streamInformation;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same search as the video finder, but for the first stream of type "audio".
     */
    public static StreamInformation getAudioStreamInformation(MediaInformation mediaInformation) {
        if (mediaInformation != null) {
            try {
                List<StreamInformation> mStreamInformationList = mediaInformation.getStreams();
                for (StreamInformation streamInformation : mStreamInformationList) {
                    if ("audio".equalsIgnoreCase(streamInformation.getType())) {
                        return streamInformation;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
