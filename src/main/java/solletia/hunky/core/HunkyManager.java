/*
 * Runs processors on a cached thread pool and reports to listeners through the main-thread
 * handler. startRequest marks the tag as running and sends a RUNNING report at once. Each progress
 * callback from the worker posts another RUNNING report, and the final report is posted after the
 * tag is removed. The tag set and the listener list are unsynchronized collections, also changed
 * from those main-thread posts. init must run first, because getInstance returns null until then.
 */
package solletia.hunky.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs processors off the main thread and reports their start and end to the registered listeners
 * on the main thread.
 */
public class HunkyManager {

    private static HunkyManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Set<String> mRunningTags = new HashSet<>();
    private final List<ServiceCallbackListener> mListeners = new ArrayList<>();

    private HunkyManager(Context context) {
        // Keeps the application context, so a processor never holds an activity alive.
        mContext = context.getApplicationContext();
    }

    static void init(Context context) {
        sInstance = new HunkyManager(context);
    }

    public static HunkyManager getInstance() {
        return sInstance;
    }

    public void startRequest(final BaseProcessor processor) {
        mRunningTags.add(processor.getTag());
        notifyListeners(processor, Report.newRunningReport());
        mExecutor.execute(() -> {
            final Report report = processor.execute(mContext,
                    progress -> mMainHandler.post(() -> notifyListeners(processor, Report.newRunningReport())));
            mMainHandler.post(() -> {
                // With two requests under the same tag, the first to finish removes the tag, and
                // isRequestRunning then reports false while the other still runs.
                mRunningTags.remove(processor.getTag());
                notifyListeners(processor, report);
            });
        });
    }

    public boolean isRequestRunning(String tag) {
        return mRunningTags.contains(tag);
    }

    public void registerServiceCallbackListener(ServiceCallbackListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterServiceCallbackListener(ServiceCallbackListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(BaseProcessor processor, Report report) {
        // Iterates over a copy, so a listener may unregister itself inside the callback.
        for (ServiceCallbackListener listener : new ArrayList<>(mListeners)) {
            listener.onServiceCallback(processor, report);
        }
    }
}
