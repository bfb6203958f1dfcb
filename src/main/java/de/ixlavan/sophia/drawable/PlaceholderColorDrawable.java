package de.ixlavan.sophia.drawable;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

/**
 * A color shown while an icon is loading; keeps the loading task so it can be cancelled.
 */
public class PlaceholderColorDrawable extends ColorDrawable {

    private final AsyncTask<?, ?, ?> imageTask;

    public PlaceholderColorDrawable(AsyncTask<?, ?, ?> imageTask, int color) {
        super(color);
        this.imageTask = imageTask;
    }

    public AsyncTask<?, ?, ?> getImageTask() {
        return imageTask;
    }
}
