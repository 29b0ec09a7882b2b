/*
 * Keeps only a weak reference to its target, so a running task does not keep the target alive.
 * Each step reads the reference again and skips the subclass hook once the target is gone.
 */
package com.welnetro.androidbaike.tool;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 只弱引用目标（通常是Activity）的AsyncTask：目标已被回收时不再调用子类的方法
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {
	protected WeakReference<WeakTarget> mTarget;

	public WeakAsyncTask(WeakTarget target) {
		mTarget = new WeakReference<WeakTarget>(target);
	}

	@Override
	protected final Result doInBackground(Params... params) {
		WeakTarget target = mTarget.get();
		// If the target is collected before the work starts, the result is null.
		return target == null ? null : doInBackground(target, params);
	}

	@Override
	protected final void onPostExecute(Result result) {
		WeakTarget target = mTarget.get();
		if (target != null) {
			onPostExecute(target, result);
		}
	}

	protected abstract Result doInBackground(WeakTarget target, Params... params);

	protected void onPostExecute(WeakTarget target, Result result) {
	}
}
