/*
 * start both runs the task on the pool and returns the same task, so a caller can start it and
 * keep a handle in one expression.
 */
package com.melsavio.browser_lite.util;

import android.os.AsyncTask;

/**
 * An AsyncTask run on the shared thread pool, so tasks do not wait for one another:
 * doInBackground gets the very array given to start, and onPostExecute runs on
 * the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> start(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
