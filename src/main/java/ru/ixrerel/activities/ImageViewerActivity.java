/*
 * Full-screen viewer that loads one remote image whose URL arrives as an intent extra;
 * intentActivity stores the URL under the same key that onCreate reads, so it expects to be
 * started through intentActivity.
 */
package ru.ixrerel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.github.ignition.core.widgets.RemoteImageView;

import ru.ixrerel.R;

public class ImageViewerActivity extends Activity {
    private final static String URL = "url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        Bundle extra = getIntent().getExtras();
        String url = extra.getString(URL);
        RemoteImageView imageView = (RemoteImageView) findViewById(R.id.image_view);
        imageView.setImageUrl(url);
        // The URL is set first, then loading is started explicitly.
        imageView.loadImage();
    }

    public static void intentActivity(Context context, String url) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(URL, url);
        context.startActivity(intent);
    }

}
