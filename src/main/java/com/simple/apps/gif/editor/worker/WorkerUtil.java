/*
 * Builds one-time BaseWorker requests and enqueues a batch of them, either as one chain in list
 * order or as parallel work. For each request it observes the request's WorkInfo on the activity's
 * lifecycle and registers a BaseWorker listener under the request id, which forwards the worker's
 * doWork to the caller's WorkerListener. When a request finishes, the observer runs that
 * listener's doFinish and then removes the map entry. Registration happens before enqueue, because
 * BaseWorker looks the listener up in its constructor.
 */
package com.simple.apps.gif.editor.worker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.simple.apps.gif.editor.util.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkerUtil {

    private static final String TAG = "WorkerUtil";

    public static OneTimeWorkRequest getOneTimeWorkRequest(Data data) {
        return getOneTimeWorkRequest(data, 0);
    }

    /**
     * initialDelay is in milliseconds; 0 adds no delay.
     */
    public static OneTimeWorkRequest getOneTimeWorkRequest(Data data, long initialDelay) {
        return new OneTimeWorkRequest.Builder(BaseWorker.class)
                .setInputData(data)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Runs the list as a chain by default.
     */
    public static void doWork(AppCompatActivity activity, List<OneTimeWorkRequest> list, WorkerListener l) {
        doWork(activity, list, true, l);
    }

    /**
     * A null list does nothing. The observers are tied to the activity's lifecycle, so after the
     * activity is destroyed a finished request gets no doFinish call and its map entry is not
     * removed here.
     */
    public static void doWork(AppCompatActivity activity, List<OneTimeWorkRequest> list, boolean chain, WorkerListener l) {
        if (list != null) {
            for (OneTimeWorkRequest worker : list) {
                WorkManager.getInstance().getWorkInfoByIdLiveData(worker.getId())
                        .observe(activity, new Observer<WorkInfo>() {
                            @Override
                            public void onChanged(WorkInfo workInfo) {
                                // The LiveData can deliver null when WorkManager has no info for
                                // the id.
                                if (workInfo != null) {
                                    WorkInfo.State workInfoState = workInfo.getState();
                                    if (workInfoState != null) LogUtil.e(TAG, workInfoState.toString());
                                    if (WorkInfo.State.CANCELLED == workInfo.getState()) {

                                    }
                                    if (WorkInfo.State.FAILED == workInfo.getState()) {

                                    }
                                    if (WorkInfo.State.SUCCEEDED == workInfo.getState()) {

                                    }
                                    // Finished covers SUCCEEDED, FAILED and CANCELLED. Removing
                                    // the entry afterwards means later notifications find no
                                    // listener, so doFinish runs at most once per request.
                                    if (workInfo.getState().isFinished() && BaseWorker.workerListeners != null) {
                                        BaseWorker.BaseWorkerListener listener = BaseWorker.workerListeners.get(worker.getId());
                                        if (listener != null) {
                                            listener.doFinish(workInfo.getState() == WorkInfo.State.SUCCEEDED, workInfo);
                                        }
                                        BaseWorker.workerListeners.remove(worker.getId());
                                    }
                                }
                            }
                        });

                // Stored before the enqueue below, so the worker finds the listener when it is
                // constructed.
                BaseWorker.setBaseWorkerListener(worker.getId(), new BaseWorker.BaseWorkerListener() {
                    @Override
                    public void doInit(BaseWorker worker) {
                        // Logs the request's WORK_PARAMS string when the worker is created.
                        Data inputData = worker.getInputData();
                        if (inputData != null) {
                            String workParams = inputData.getString(BaseWorker.WORK_PARAMS);
                            LogUtil.e(TAG, String.valueOf(workParams));
                        }
                    }

                    @Override
                    public ListenableWorker.Result doWork(BaseWorker worker, boolean stopped) {
                        // Without a WorkerListener the request succeeds with no output.
                        if (l != null) {
                            return l.doWork(worker, stopped);
                        }
                        return ListenableWorker.Result.success();
                    }

                    @Override
                    public void doFinish(boolean success, WorkInfo workInfo) {
                        if (l != null) {
                            l.doResult(success, workInfo);
                        }

                        // The current entry is removed only after this returns, so one entry of
                        // this batch left means it is the last one. The map is shared by all
                        // batches, so only this batch's requests are counted.
                        int left = 0;
                        for (OneTimeWorkRequest request : list) {
                            if (BaseWorker.workerListeners != null && BaseWorker.workerListeners.containsKey(request.getId())) {
                                left++;
                            }
                        }
                        // Example: with three requests, the first finish counts 3 entries, the
                        // next 2 and the last 1, so the batch doFinish fires once.
                        if (left == 1) {
                            if (l != null) {
                                l.doFinish();
                            }
                        }

                        // Logs the WORK_RESULT string the worker returned, if any.
                        Data outputData = workInfo.getOutputData();
                        if (outputData != null) {
                            String workResult = outputData.getString(BaseWorker.WORK_RESULT);
                            LogUtil.e(TAG, String.valueOf(workResult));
                        }
                    }
                });
            }

            WorkManager instance = WorkManager.getInstance();
            // Chain mode starts the continuation with the first request and appends each later
            // one, so each request runs only after the one before it has succeeded.
            if (chain) {
                WorkContinuation continuation = null;
                for (int i = 0; i < list.size(); i++) {
                    OneTimeWorkRequest worker = list.get(i);
                    if (continuation == null) {
                        continuation = instance.beginWith(worker);
                    } else {
                        continuation = continuation.then(worker);
                    }
                }
                continuation.enqueue();
            } else {
                // beginWith(list) enqueues all the requests together, with no order among them.
                instance.beginWith(list).enqueue();
            }
        }
    }

    public static void clear() {
        // Cancels all of the app's WorkManager work, not only the work enqueued here; observers
        // that are still active then see CANCELLED and run doFinish.
        WorkManager.getInstance().cancelAllWork();
    }

    static public void sleep(long ms) {
        try {
            // Blocks the calling thread. An interruption is logged and swallowed, so the thread's
            // interrupt flag stays cleared.
            Thread.sleep(ms, 0);
        } catch (InterruptedException e) {
            LogUtil.d(TAG, e.getMessage());
        }
    }

    /**
     * doWork runs on the worker thread, while doResult (once per finished request) and doFinish
     * (once per batch) run from the main-thread observer.
     */
    public interface WorkerListener {
        ListenableWorker.Result doWork(BaseWorker worker, boolean stopped);

        void doResult(boolean success, WorkInfo workInfo);

        void doFinish();
    }
}
