/*
 * Callback base for an image task. It has two success hooks (a decoded bitmap with a cache flag,
 * or a URI) that do nothing by default, error hooks that only log, and a one-way cancel flag.
 */
package it.seat.network.task.listener;

import android.graphics.Bitmap;
import android.net.Uri;

import it.seat.utils.Ln;

public abstract class ImageListener {

		private boolean mIsCanceled = false;

		public ImageListener () {
			
		}

		public void cancel () {
			mIsCanceled = true;
		}

		public void onSuccess (Bitmap image, boolean isCached) {}

		public void onSuccess (Uri imageUri) {}

		public void onException (Exception e) {
			Ln.e(e,"exception imageTask");
		}
		
		public void onHttpError (int statusCode) {
			Ln.w("statusError %d",statusCode);
		}
		
		public void onInterrupted () {
			Ln.w("request interrupted");
		}
		
		public boolean isCanceled () {
			return mIsCanceled;
		}

	}
