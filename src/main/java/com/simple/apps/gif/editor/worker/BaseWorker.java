/*
 * Runs WorkManager jobs whose behaviour is supplied at runtime. A listener stored in a static map
 * under the request id receives the worker at construction and then performs doWork; WorkerUtil
 * adds and removes these entries. Without a listener, default work fails if the worker is stopped
 * or MyApplication reports no referenced activity, and otherwise succeeds with a fixed WORK_RESULT
 * string. WORK_PARAMS and WORK_RESULT are the Data keys shared with WorkerUtil.
 */
package com.simple.apps.gif.editor.worker;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.simple.apps.gif.editor.MyApplication;
import com.simple.apps.gif.editor.util.LogUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaseWorker extends Worker {
    public static final String WORK_PARAMS = "WORK_PARAMS";
    public static final String WORK_RESULT = "WORK_RESULT";

    /**
     * Keyed by WorkRequest id. Entries are added and removed by WorkerUtil on the main thread,
     * and read here on worker threads, so the map is a concurrent one.
     */
    public static ConcurrentHashMap<UUID, BaseWorkerListener> workerListeners = new ConcurrentHashMap<>();

    private String TAG = "BaseWorker";

    /**
     * BaseWorker 的相关任务绑定此Listener
     */
    public interface BaseWorkerListener {
        /**
         * Called from the BaseWorker constructor, before doWork.
         */
        void doInit(BaseWorker worker);

        /**
         * Its return value becomes the worker's result.
         */
        Result doWork(BaseWorker worker, boolean stopped);

        /**
         * Called by WorkerUtil's LiveData observer once the request has reached a finished state.
         */
        void doFinish(boolean success, WorkInfo workInfo);
    }

    /**
     * Registering twice for the same id replaces the earlier listener.
     */
    public static void setBaseWorkerListener(UUID id, BaseWorkerListener l) {
        if (workerListeners == null) {
            workerListeners = new ConcurrentHashMap<>();
        }
        workerListeners.put(id, l);
    }

    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        if (workerListeners != null) {
            // getId is the WorkRequest id, so it matches the key WorkerUtil registered under.
            BaseWorkerListener l = workerListeners.get(getId());
            if (l != null) {
                l.doInit(this);
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        if (workerListeners != null) {
            BaseWorkerListener l = workerListeners.get(getId());
            if (l != null) {
                // A worker that is already stopped fails without reaching the listener.
                if (isStopped()) {
                    return Result.failure();
                } else {
                    return l.doWork(this, isStopped());
                }
            }
        }
        isRunningTask(getApplicationContext());
        boolean hasReferenceActivity = MyApplication.hasReferenceActivity();
        LogUtil.e(TAG, "doWork: isRunning: " + hasReferenceActivity);
        // The default path fails when stopped or when no activity is referenced, and otherwise
        // logs the params and succeeds.
        if (isStopped() || !hasReferenceActivity) {
            return Result.failure();
        }

        Data inputData = getInputData();
        if (inputData != null) {
            String workParams = inputData.getString(WORK_PARAMS);
            LogUtil.e(TAG, String.valueOf(workParams));
        }

        Data outputData = new Data.Builder()
                .putString(WORK_RESULT, "Work Finished")
                .build();
        return Result.success(outputData);
    }

    /**
     * Check if app is running.
     */
    private boolean isRunningTask(Context context) {
        // Scans the running tasks for one whose base activity belongs to this package; newer
        // Android releases limit getRunningTasks to the caller's own tasks.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        if (list != null)
            for (ActivityManager.RunningTaskInfo info : list) {
                if (context.getPackageName().equalsIgnoreCase(info.baseActivity.getPackageName())) {
                    return true;
                }
            }
        return false;
    }

}
