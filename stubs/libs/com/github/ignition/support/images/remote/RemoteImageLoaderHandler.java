// Stand-in for part of the ignition library (not served by any registry): receives a loaded
// image on the main thread and sets it on its view.
package com.github.ignition.support.images.remote;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

public class RemoteImageLoaderHandler extends Handler {

    static final int HANDLER_MESSAGE_ID = 0;
    static final String IMAGE_URL_EXTRA = "image_url";

    private final ImageView imageView;
    private final String imageUrl;
    private final Drawable errorDrawable;

    public RemoteImageLoaderHandler(ImageView imageView, String imageUrl, Drawable errorDrawable) {
        super(Looper.getMainLooper());
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        this.errorDrawable = errorDrawable;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == HANDLER_MESSAGE_ID) {
            handleImageLoaded((Bitmap) msg.obj, msg);
        }
    }

    /** Sets the bitmap, or the error drawable when loading failed; false when there was no view. */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        if (imageView == null) {
            return false;
        }
        String forUrl = msg.getData().getString(IMAGE_URL_EXTRA);
        // The view may have been recycled for another image meanwhile.
        if (imageUrl != null && !imageUrl.equals(forUrl)) {
            return false;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (errorDrawable != null) {
            imageView.setImageDrawable(errorDrawable);
        }
        return true;
    }
}
