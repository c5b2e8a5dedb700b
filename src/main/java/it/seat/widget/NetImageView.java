/*
 * An ImageView that loads its picture from a URL through NetworkService, starting only once it has
 * a URL and a laid-out size that is not zero. The active request lives in the view's tag as a
 * listener holding its URL; a different URL cancels and clears the old request first, and
 * detaching from the window cancels it too. The view stays invisible while loading and after any
 * failure, and fades the bitmap in on success unless the request was cancelled.
 */
package it.seat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import it.seat.network.NetworkService;
import it.seat.network.task.listener.ImageListener;

public class NetImageView extends ImageView {
    private String url;


    public NetImageView(Context context) {
        super(context);
    }


    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public NetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override 
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width and height are known once layout has run, so a URL set earlier is loaded here.
        loadUrlIfNecessary();
    }


    public void setImageUrl(String url) {
        this.url = url;
        loadUrlIfNecessary();
    }


    private void loadUrlIfNecessary() {
        // Too early without a URL or a size; the next layout calls this again.
        if (TextUtils.isEmpty(url) || getHeight() == 0 || getWidth() == 0)
            return;

        if (getTag() != null) {
            // The same URL as the active request does nothing, so repeated layouts do not fetch
            // again. The tag is kept for this listener type.
            if (TextUtils.equals(url, ((NetImageLoaderListener) getTag()).getUrl()))
                return;

            reset();
        }

        NetImageLoaderListener netImageLoaderListener = new NetImageLoaderListener(url);
        setTag(netImageLoaderListener);
        NetworkService.getInstance().addImage(url, netImageLoaderListener);
        // Hidden until onSuccess shows the bitmap.
        setVisibility(INVISIBLE);
    }


    @Override
    protected void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }


    private void reset() {
        NetImageLoaderListener oldContainer = (NetImageLoaderListener) getTag();

        if (oldContainer != null) {
            // Cancelling makes a late onSuccess skip the bitmap, since it checks isCanceled first.
            oldContainer.cancel();

            setImageBitmap(null);
            setTag(null);
        }
    }


    private class NetImageLoaderListener extends ImageListener {
        private String url;


        public NetImageLoaderListener(String url) {
            this.url = url;
        }


        @Override
        public void onSuccess(Bitmap image, boolean isCached) {
            if (!isCanceled()) {
                setVisibility(VISIBLE);

                clearAnimation();
                setImageBitmap(image);

                Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
                // fillAfter keeps the fade's end state once the animation finishes.
                animation.setFillAfter(true);
                startAnimation(animation);
            }
        }


        @Override
        public void onException(Exception e) {
            super.onException(e);
            // A failed load leaves the view hidden; the same holds for HTTP errors and
            // interruptions below.
            setVisibility(INVISIBLE);
        }


        @Override
        public void onHttpError(int statusCode) {
            super.onHttpError(statusCode);
            setVisibility(INVISIBLE);
        }


        @Override
        public void onInterrupted() {
            super.onInterrupted();
            setVisibility(INVISIBLE);
        }


        public String getUrl() {
            return url;
        }
    }
}
