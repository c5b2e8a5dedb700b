/*
 * Runnable that downloads one image with a default OkHttp client and hands the decoded Bitmap to
 * an ImageListener. A successful response whose Content-Type contains "image" is read fully into a
 * byte array on the worker, then decoded and delivered on the main thread while the worker waits.
 * Failures reading the body or reaching the server and interruptions go to the listener on the
 * calling thread. It neither retries nor checks for cancellation.
 */
package it.seat.network.task;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import it.seat.network.task.listener.ImageListener;
import it.seat.utils.Ln;
import it.seat.utils.Utility;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageTask implements Runnable {

    private String mUrl;
    private ImageListener mListener;
    private OkHttpClient mHttpConnection;

    /**
     * Bound to the main looper, so posted callables run on the UI thread whichever thread created
     * the task.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ImageTask(String urlStr, final ImageListener listener) {
        mUrl = urlStr;
        mListener = listener;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Built without custom settings, so OkHttp's default timeouts apply.
        mHttpConnection = builder.build();
    }

    @Override
    public void run() {
        makeRequest();
    }

    private void makeRequest() {

        Response response = null;
        try {
            Ln.d("url = %s", mUrl);
            // An unparsable URL throws IllegalArgumentException here, which the generic handler
            // reports through onException on the worker.
            Request request = new Request.Builder().url(mUrl).build();
            response = mHttpConnection.newCall(request).execute();

            // A missing Content-Type header throws here and reaches onException. A non-image or
            // unsuccessful response is reported to onHttpError with its status, on the main thread.
            if (response.header("Content-Type").contains("image") && response.isSuccessful()) {
                InputStream is = new BufferedInputStream(response.body().byteStream());
                // The whole body is buffered in memory on the worker; decoding happens later
                // inside the callable, on the main thread.
                final byte[] byteImage = Utility.inputToByteArray(is);



                try {

                    postToUiThreadAndWait(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // decodeByteArray returns null for bytes it cannot decode, and that
                            // null is passed to onSuccess; the second argument is always false
                            // here.
                            mListener.onSuccess(BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length), false);
                            return null;
                        }
                    });

                } catch (final InterruptedException e) {
                    // Interrupted while waiting for the main thread; reported on the worker, and
                    // the posted callable may still run later.
                    mListener.onInterrupted();
                } catch (final Exception e) {

                    // An exception thrown by onSuccess comes back through postToUiThreadAndWait
                    // and is reported on the main thread; if onException itself throws there, the
                    // outer catch reports it again on the worker.
                    postToUiThreadAndWait(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            mListener.onException(e);
                            return null;
                        }
                    });

                }


            } else {
                // Copied to a final local so the callable can capture it; a 200 response with a
                // non-image Content-Type is reported as 200.
                final int statusCode = response.code();
                postToUiThreadAndWait(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        mListener.onHttpError(statusCode);
                        return null;
                    }
                });
            }

        } catch (final InterruptedException e) {
            // Reached when the wait in the error or failure delivery above is interrupted.
            mListener.onInterrupted();
        } catch (final Exception e) {
            mListener.onException(e);
        } finally {
            // Closing the response releases its connection on every path.
            if (response != null) {
                response.close();
            }
        }
    }

    // Runs the callable on the main thread and blocks until it has finished, rethrowing its exception
    protected void postToUiThreadAndWait(final Callable<Object> c) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final Exception[] exceptions = new Exception[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    c.call();
                } catch (Exception e) {
                    exceptions[0] = e;
                } finally {
                    latch.countDown();
                }

            }
        });
        // Blocks the worker until the main thread has run the callable; called from the main
        // thread it would never return.
        latch.await();
        if (exceptions[0] != null) {
            // Rethrown on the worker so the catches in makeRequest decide how it is reported.
            throw exceptions[0];
        }
    }
}
