/*
 * Runs a ContentExtractor on an AsyncTask background thread. Progress goes through the AsyncTask's
 * publishProgress, so listener callbacks arrive in onProgressUpdate on the main thread. Cancelling
 * the task is seen through the overridden isCancelled, which stops extraction. onCancelled then
 * calls extractor.cancel, which tells the listener.
 */
package de.ixlavan.sophia.util.task;

import android.content.Context;
import android.os.AsyncTask;

public class ContentExtractorTask extends AsyncTask<ContentExtractor.ContentEntry, ContentExtractor.ContentExtractionProgress, Boolean> {

    private final ContentExtractor extractor;

    public ContentExtractorTask(Context context, ContentExtractor.ContentExtractorListener listener) {
        this.extractor = new ContentExtractor(context, listener) {
            @Override
            public void publishProgress(ContentExtractionProgress... progress) {
                // Queues the progress for onProgressUpdate instead of calling the listener from
                // the worker thread.
                ContentExtractorTask.this.publishProgress(progress);
            }

            // onCancelled() only runs once the extraction has returned
            @Override
            public boolean isCancelled() {
                return super.isCancelled() || ContentExtractorTask.this.isCancelled();
            }
        };
    }

    @Override
    protected Boolean doInBackground(ContentExtractor.ContentEntry... contentEntries) {
        // The Boolean reaches onPostExecute only if the task was not cancelled.
        return this.extractor.extractEntries(contentEntries);
    }

    @Override
    protected void onProgressUpdate(ContentExtractor.ContentExtractionProgress... progress) {
        ContentExtractor.ContentExtractorListener extractorListener = extractor.getExtractorListener();
        if (extractorListener != null) extractorListener.onEntryExtractProgress(progress[0]);
    }

    @Override
    protected void onCancelled() {
        // Sets the extractor's own flag and fires onExtractionCancelled on the listener.
        extractor.cancel();
        super.onCancelled();
    }
}
