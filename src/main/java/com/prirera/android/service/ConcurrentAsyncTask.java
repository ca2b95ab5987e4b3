/*
 * Runs an AsyncTask on the shared thread pool so that tasks run in parallel on every API level.
 */
package com.prirera.android.service;

import android.os.AsyncTask;
import android.os.Build;

public class ConcurrentAsyncTask {

	public static <P> void execute(AsyncTask<P, ?, ?> asyncTask, P... params) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.execute(params);
		} else {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}

}
