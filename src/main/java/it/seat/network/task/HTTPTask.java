/*
 * Runnable that performs one blocking GET with OkHttp, unmarshals a successful body and reports
 * the outcome to an HTTPListener. run() must execute off the main thread: success and unmarshal
 * failures are handed to the main looper while the worker waits, whereas HTTP errors, bad URLs,
 * network exceptions and interruptions are reported directly on the calling thread. Timeouts
 * restart the request up to three times, counted in a field of this task. The listener's cancel
 * flag is checked after the response arrives and again on the main thread before success or an
 * unmarshal failure is delivered.
 */
package it.seat.network.task;

import android.os.Handler;
import android.os.Looper;

import it.seat.network.marshallers.IMarshaller;
import it.seat.network.task.listener.HTTPListener;
import it.seat.utils.Ln;

import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HTTPTask<T> implements Runnable{
	
	private String mUrl;
	private HTTPListener<T> mListener;
	private OkHttpClient mHttpClient;
	private IMarshaller<T> mMarshaller;
    /**
     * Timeout retries made so far; reset to 0 only when the fourth timeout is reported.
     */
    private int mRetry = 0;
	
    /**
     * Bound to the main looper, so posted callables run on the UI thread whichever thread created
     * the task.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
	public HTTPTask(IMarshaller<T> marshaller, String urlStr, HTTPListener<T> listener) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		mHttpClient = builder.build();
		mUrl = urlStr;
		mListener = listener;
		mMarshaller = marshaller;
	}
	
    public HTTPTask(IMarshaller<T> marshaller, String urlStr, HTTPListener<T> listener, int connectionTimeout, int socketTimeout) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Both values are milliseconds; in OkHttp zero means no timeout.
		builder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
		builder.readTimeout(socketTimeout, TimeUnit.MILLISECONDS);
		mHttpClient = builder.build();
        mUrl = urlStr;
        mListener = listener;
        mMarshaller = marshaller;
    }

	@Override
	public void run() {
		makeRequest();
	}
	
	private void makeRequest(){

		Request request = null;
		Response response = null;
		try {
			Ln.d("url = %s", mUrl);
			// An unparsable URL makes the builder throw IllegalArgumentException, reported before
			// any request is made.
			request = new Request.Builder().url(mUrl).build();
		} catch (IllegalArgumentException e) {
			mListener.onException(e);
			return;
		}


        try {
            response = mHttpClient.newCall(request).execute();

            // execute() blocks this thread; a cancel that arrives during the call drops the
            // response with no callback at all.
            if (mListener.isCanceled()) {
                return;
            }

			if (response.isSuccessful()) {

				try {
					// The body is parsed here on the worker thread; only the delivery is posted to
					// the main thread.
					final T obj = mMarshaller.unmarshal(response.body().byteStream());

					postToUiThreadAndWait(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							if (!mListener.isCanceled()) {
								mListener.onSuccess(obj);
							}
							return null;
						}
					});

				} catch (final InterruptedException e) {
					// Interrupted while waiting for the main thread; the posted callable may still
					// run later.
					mListener.onInterrupted();
				} catch (final Exception e) {

					// Reports unmarshal failures, and exceptions thrown by onSuccess that
					// postToUiThreadAndWait rethrows, through onException on the main thread.
					postToUiThreadAndWait(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							if (!mListener.isCanceled()) {
								mListener.onException(e);
							}
							return null;
						}
					});

				}
			} else {
				// The body is not read for HTTP errors; finally closes it.
				mListener.onHttpError(response.code());
			}



		} catch (final SocketTimeoutException e) {
			// OkHttp reports connect and read timeouts as SocketTimeoutException, which is caught
			// ahead of the generic handler so it triggers a retry.
			retryConnection(e);
		} catch (final TimeoutException e) {
			retryConnection(e);
		} catch (final InterruptedException e) {
			mListener.onInterrupted();
		} catch (final Exception e) {
			// Other failures, including IOExceptions from the call, reach onException on the
			// worker thread.
			mListener.onException(e);
		} finally {
			// Closing the response releases its connection, whether or not the body was read.
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * Retries by calling makeRequest again on the same thread, so at most four attempts run:
	 * mRetry 0, 1 and 2 retry, and at 3 the exception is reported and the counter reset.
	 */
	protected void retryConnection(Exception e) {
		if (mRetry < 3) {
            Ln.d("Timeout connection... retry (%d)", mRetry);
            mRetry++;
            makeRequest();
        } else {
            // Caso limite: troppi timeout!
            mRetry = 0;
            mListener.onException(e);
        }
    }

	// Runs the callable on the main thread and blocks until it has finished, rethrowing its exception
	protected void postToUiThreadAndWait(final Callable<Object> c) throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		// One-slot array lets the anonymous Runnable hand the exception back, since captured
		// locals must be final.
		final Exception[] exceptions = new Exception[1];
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					c.call();
				} catch (Exception e) {
					exceptions[0] = e;
				} finally {
					// Counted down in finally, so the waiting worker wakes even when the callable
					// throws.
					latch.countDown();
				}

			}
		});
		// Must not be called on the main thread: the posted runnable could never run while that
		// thread blocks here.
		latch.await();
		if (exceptions[0] != null) {
			throw exceptions[0];
		}
	}
}
