// Stand-in for part of the ignition library (not served by any registry): an ImageView that
// shows the image at a URL, loaded through the shared RemoteImageLoader.
package com.github.ignition.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.ignition.support.images.remote.RemoteImageLoader;
import com.github.ignition.support.images.remote.RemoteImageLoaderHandler;

public class RemoteImageView extends ImageView {

    private static RemoteImageLoader sharedImageLoader;
    private String imageUrl;

    public RemoteImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public static void setSharedImageLoader(RemoteImageLoader imageLoader) {
        sharedImageLoader = imageLoader;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** True once an image has been set on the view. */
    public boolean isLoaded() {
        return getDrawable() != null;
    }

    public void loadImage() {
        if (imageUrl != null && sharedImageLoader != null) {
            sharedImageLoader.loadImage(imageUrl, this, new RemoteImageLoaderHandler(this, imageUrl, null));
        }
    }
}
