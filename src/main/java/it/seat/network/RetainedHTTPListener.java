package it.seat.network;

import android.support.v4.app.Fragment;

import it.seat.network.task.listener.HTTPListener;

/**
 * Outcomes that arrive while no target fragment is set are stored and replayed on the next
 * onActivityCreated, once. Only the latest stored outcome is kept.
 */
public abstract class RetainedHTTPListener<T> extends HTTPListener<T> {

	private EndState mEndState;

	protected Fragment mTargetFragment;

	protected T mResult;

	private int mError;

	private Exception mException;

	private void setTargetFragment(Fragment targetFragment) {
		this.mTargetFragment = targetFragment;
	}

	public void onActivityCreated(Fragment targetFragment) {
		setTargetFragment(targetFragment);
		// mEndState is cleared after the replay, so a later onActivityCreated does not replay the
		// same stored outcome again.
		if(mEndState!=null && mTargetFragment!=null){
			switch (mEndState) {
			case SUCCESS:
				if (mResult != null) {
					onRetainedSuccess(mResult);
				} else {
					// A stored success with a null result is reported as an exception instead.
					onException(new NullPointerException("null response"));
				}
				break;
			case ERROR:
				onRetainedHttpError(mError);
				break;
			case EXCEPTION:
				onRetainedException(mException);
				break;
			default:
				break;
			}
			mEndState = null;
		}
	}

	public void onDetach() {
		setTargetFragment(null);
	}

	@Override
	public final void onSuccess(T response) {
		if (mTargetFragment != null) {
			onRetainedSuccess(response);
		} else {
			mResult = response;
			mEndState = EndState.SUCCESS;
		}
	}

	@Override
	public final void onHttpError(final int statusCode) {
		if (mTargetFragment != null) {
			// Unlike onSuccess, which calls straight through, errors are posted to the activity's
			// UI thread, so getActivity() must be non-null here.
			mTargetFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onRetainedHttpError(statusCode);
				}
			});
		} else {
			mError = statusCode;
			mEndState = EndState.ERROR;
		}
	}

	@Override
	public final void onException(final Exception e) {
		if (mTargetFragment != null) {
			mTargetFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onRetainedException(e);
				}
			});
		} else {
			mException = e;
			mEndState = EndState.EXCEPTION;
		}
	}

	public abstract void onRetainedSuccess(T response);

	public abstract void onRetainedHttpError(int statusCode);

	public abstract void onRetainedException(Exception e);

	enum EndState {
		SUCCESS, EXCEPTION, ERROR
	};

}
