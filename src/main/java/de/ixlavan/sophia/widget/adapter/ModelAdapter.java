/*
 * Loads each row's icon from the item's thumbnail on a background task. An uncached thumbnail is
 * read from its file in the document, and a cached one is decoded from its image data. In both
 * cases a transparent placeholder that holds the running task is shown first. When the view is
 * bound again, that task is found through the placeholder and cancelled, so a late result cannot
 * land on the wrong item. Items without a thumbnail fall back to the superclass, which clears a
 * ListItem's icon.
 */
package de.ixlavan.sophia.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.drawable.PlaceholderColorDrawable;
import de.ixlavan.sophia.model.ModelProxy;
import de.ixlavan.sophia.model.SACOAImage;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.widget.StyledIconView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public abstract class ModelAdapter<T extends ModelProxy> extends StyledListAdapter<T> {
	public ModelAdapter(Context context, T[] items) {
		super(context, items);
	}

	public ModelAdapter(Context context, List<T> items) {
		super(context, items);
	}

	@Override
	protected void setItemIcon(StyledIconView iconView, T item) {
		SACOAImage thumbnail = getItemThumbnail(item);
		Drawable previousDrawable = iconView.getIconDrawable();
		// Cancelling the earlier task makes its onPostExecute skip setting the bitmap, so a
		// recycled view does not show the previous item's image.
		if (previousDrawable instanceof PlaceholderColorDrawable) {
			((PlaceholderColorDrawable) previousDrawable).getImageTask().cancel(true);
		}
		if (thumbnail != null) {
			// A thumbnail not marked as cached is backed by a file at the document's path for it.
			// If that path is null or the file does not exist, the view gets a plain transparent
			// icon and no task is started.
			boolean isDocumentImage = !thumbnail.getIsCached();
			if (isDocumentImage) {
				Document document = (Document) thumbnail.getDocument();
				File imageFile = document.getPath(thumbnail);
				if (imageFile != null && imageFile.exists()) {
					IconLoaderTask imageTask = new IconLoaderTask(iconView);
					PlaceholderColorDrawable placeholder = new PlaceholderColorDrawable(imageTask, Color.TRANSPARENT);
					iconView.setIcon(placeholder);
					imageTask.execute(imageFile);
				} else {
					iconView.setIcon(new ColorDrawable(Color.TRANSPARENT));
				}
			} else {
				IconDecoderTask imageTask = new IconDecoderTask(iconView);
				PlaceholderColorDrawable placeholder = new PlaceholderColorDrawable(imageTask, Color.TRANSPARENT);
				iconView.setIcon(placeholder);
				imageTask.execute(thumbnail.getImageData());
			}
		} else {
			super.setItemIcon(iconView, item);
		}
	}
	
	protected abstract SACOAImage getItemThumbnail(T item);

	/**
	 * Holds the view only through a weak reference, so a pending load does not keep a discarded
	 * view alive. The bitmap is dropped if the task was cancelled or the view has been collected.
	 */
	private abstract static class IconTask<ImageSource> extends AsyncTask<ImageSource, Void, Bitmap> {
		private final WeakReference<StyledIconView> viewRef;

		public IconTask(StyledIconView iconView) {
			super();
			viewRef = new WeakReference<>(iconView);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isCancelled()) {
				StyledIconView image = viewRef.get();
				if (image != null) {
					image.setIcon(bitmap);
				}
			}
		}
	}

	private static class IconLoaderTask extends IconTask<File> {
		public IconLoaderTask(StyledIconView iconView) {
			super(iconView);
		}

		@Override
		protected Bitmap doInBackground(File... params) {
			// BitmapFactory.decodeFile returns null for a file it cannot decode, and that null is
			// then passed on to setIcon.
			return BitmapFactory.decodeFile(params[0].getAbsolutePath());
		}
	}

	private static class IconDecoderTask extends IconTask<String> {
		public IconDecoderTask(StyledIconView iconView) {
			super(iconView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return ResourceUtil.createImage(params[0]);
		}
	}
}
