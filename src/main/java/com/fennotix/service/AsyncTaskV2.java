/*
 * Runs doInBackground on a shared thread pool and posts its result to a Handler on the main
 * Looper, where onPostExecute receives it. execute returns at once and may be called from any
 * thread.
 */
package com.fennotix.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task in the manner of AsyncTask, but every task runs on its own pooled thread at
 * once, so a task that waits (a download retrying every 10 seconds) holds up no other.
 * doInBackground runs on that thread and onPostExecute on the main thread. onProgressUpdate is
 * called wherever the task calls it.
 */
public abstract class AsyncTaskV2<Params, Progress, Result> {

    /**
     * A cached pool starts a new thread whenever none is idle and sets no upper bound, so many
     * concurrent tasks mean as many threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    @SafeVarargs
    public final AsyncTaskV2<Params, Progress, Result> execute(final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the exception ends this Runnable and onPostExecute is
                // never posted.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
