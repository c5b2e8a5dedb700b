/*
 * Callback base for a typed HTTP task. Every hook has a default, the error hooks only log, and
 * cancel sets a flag that isCanceled reports and nothing resets.
 */
package it.seat.network.task.listener;

import it.seat.utils.Ln;

import java.util.Arrays;

public abstract class HTTPListener<T> {

	private boolean mIsCanceled = false;

	public void onSuccess (T response) {}

	public void onException (Exception e) {
		Ln.e(e,"exception httpTask: %s at [%s]",e.getMessage(),Arrays.toString(e.getStackTrace()));
	}

	public void onHttpError (int statusCode) {
		Ln.w("statusError %d",statusCode);
	}

	public void onInterrupted () {
		Ln.w("request interrupted");
	}

	public void cancel () {
		mIsCanceled = true;
	}

	public boolean isCanceled () {
		return mIsCanceled;
	}

}
