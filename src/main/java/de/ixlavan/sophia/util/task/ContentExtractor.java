/*
 * Extracts a list of zip archives into target directories, one after another, reporting progress
 * to a weakly held listener. For each entry, a zip inside the app's assets is first copied to the
 * external cache. Its uncompressed size is checked against the free space on the target, it is
 * unzipped into a temp folder in the cache, and the content subfolder found there is moved into
 * the target directory. A failure is recorded on that entry and the loop goes on; cancellation or
 * a lost context stops it. Each entry's copied zip and temp folder are deleted when the next entry
 * starts or when the loop ends.
 */
package de.ixlavan.sophia.util.task;

import android.content.Context;
import android.util.Log;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContentExtractor {

    private static final String LOG_TAG = "ContentExtractor";

    public static class ContentEntry {
        public final String zipPath;
        public final File targetDir;
        public final ContentIdentifier identifier;
        /**
         * Stays NONE unless extraction of this entry fails. Only the extractor sets it, since the
         * field is protected.
         */
        protected ExtractError error =  ExtractError.NONE;

        public ContentEntry(String zipPath, File targetDir, ContentIdentifier identifier) {
            this.zipPath = zipPath;
            this.targetDir = targetDir;
            this.identifier = identifier;
        }

        public ExtractError getError() {
            return error;
        }

        public boolean hasError() {
            return error != ExtractError.NONE;
        }

        public enum ExtractError {
            NONE,
            IO_FAILED,
            NOT_ENOUGH_SPACE
        }
    }

    public static class ContentExtractionProgress {
        public final ContentEntry entry;
        public final long totalBytes;
        public final long extractedBytes;
        public final float totalProgress;
        public final int totalEntries;
        public final int entryIndex;

        private ContentExtractionProgress(ContentEntry entry, int totalEntries, int entryIndex, long totalBytes, long extractedBytes, float totalProgress) {
            this.entry = entry;
            this.totalBytes = totalBytes;
            this.extractedBytes = extractedBytes;
            this.totalProgress = totalProgress;
            this.totalEntries = totalEntries;
            this.entryIndex = entryIndex;
        }

        /**
         * The in-progress reports cap extractedBytes at totalBytes - 1. So only the report sent
         * after the content has been moved counts as extracted.
         */
        public boolean isEntryExtracted() {
            return entry.error == ContentEntry.ExtractError.NONE && totalBytes == extractedBytes;
        }

        /**
         * entryIndex is 1-based, so it equals totalEntries on the last entry. The run is complete
         * when that entry either finished or failed; a cancelled last entry does not count.
         */
        public boolean isExtractionComplete() {
            return entryIndex == totalEntries && (isEntryExtracted() || entry.error != ContentEntry.ExtractError.NONE);
        }
    }


    public interface ContentExtractorListener {
        void onEntryExtractProgress(ContentExtractionProgress progress);

        void onExtractionCancelled();
    }

    /**
     * Weak references keep the extractor from holding the context and listener alive. A cleared
     * context stops asset extraction, and a cleared listener just drops progress reports.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<ContentExtractorListener> listenerRef;

    private final File tempPath;
    int entryCount;
    /**
     * 1-based index of the entry being processed. It is incremented before the entry's work
     * starts.
     */
    int currentEntry;
    float totalProgress;
    /**
     * Volatile so that a cancel() from another thread is seen by the extracting thread.
     */
    private volatile boolean isCancelled = false;
    private boolean isRunning = false;

    public ContentExtractor(Context context, ContentExtractorListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.tempPath = context.getExternalCacheDir();
    }

    /**
     * Returns true only if every entry succeeded and nothing was cancelled. An empty array returns
     * true without doing any work.
     */
    public boolean extractEntries(ContentEntry... contentEntries) {
        isRunning = true;
        entryCount = contentEntries.length;
        currentEntry = 0;
        boolean success = true;
        File oldZip = null;
        File oldTemp = null;
        for (ContentEntry entry : contentEntries) {
            // Progress at the start of an entry. For example, with 4 entries the third starts at 2
            // / 4 = 0.5.
            totalProgress = (float) currentEntry / entryCount;
            currentEntry++;

            // The previous entry's copied zip and temp folder are removed only now, once its
            // content has been moved out.
            if (oldZip != null) {
                oldZip.delete();
                oldZip = null;
            }

            if (oldTemp != null) {
                ResourceUtil.deleteDir(oldTemp, true);
                oldTemp = null;
            }

            long zipSize = 0;
            try {
                File result = new File(entry.zipPath);

                // Asset URLs cannot be read as plain files, so the archive is copied to the cache
                // and that copy is extracted instead.
                if (entry.zipPath.startsWith("file:///android_asset/")) {
                    InputStream zipStream = openAssetStream(entry.zipPath);
                    if (zipStream != null) {
                        result = new File(tempPath, new File(entry.zipPath).getName());
                        oldZip = result;
                        ResourceUtil.saveStream(zipStream, result);
                        zipStream.close();
                    } else {
                        // Context is gone, stop extracting
                        success = false;
                        break;
                    }
                }

                // The uncompressed size drives both the free-space check and the byte counts in
                // progress reports.
                zipSize = ResourceUtil.getZipExtractedSize(result);

                if (!entry.targetDir.exists() && !entry.targetDir.mkdirs()) {
                    entry.error = ContentEntry.ExtractError.IO_FAILED;
                    publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, zipSize, 0, this.totalProgress));
                    success = false;
                    continue;
                } else {
                    String targetPartition = entry.targetDir.getAbsolutePath();
                    if (!ResourceUtil.isStorageSpaceAvailable(targetPartition, zipSize)) {
                        entry.error = ContentEntry.ExtractError.NOT_ENOUGH_SPACE;
                        publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, zipSize, 0, this.totalProgress));
                        success = false;
                        continue;
                    } else {
                        File entryTempPath = new File(tempPath, entry.targetDir.getName());
                        // The temp folder is recorded before extracting, so it is still deleted if
                        // extraction throws or is cancelled.
                        oldTemp = entryTempPath;
                        publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, zipSize, 0, this.totalProgress));
                        // Captured so that callbacks add to the start of this entry's slice. For
                        // example, with 4 entries, a base of 0.5 and 300 of 600 bytes done: 0.5 +
                        // 0.25 * 300 / 600 = 0.625.
                        final float baseProgress = this.totalProgress;
                        ResourceUtil.zipExtract(result, entryTempPath, new ResourceUtil.ZipExtractProgressListener() {

                            @Override
                            public void onProgress(long pTotalSize, long pExtractSize) {
                                totalProgress = baseProgress + (float) 1 / entryCount * pExtractSize / pTotalSize;
                                // When all bytes are in, one less is reported, so listeners don't
                                // treat the entry as finished before the move below.
                                publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, pTotalSize, pTotalSize == pExtractSize ? pExtractSize - 1 : pExtractSize, totalProgress));
                            }

                        }, new ResourceUtil.ZipExtractInterruptor() {

                            @Override
                            public boolean interrupt() {
                                return isCancelled();
                            }
                        });
                        // A cancelled extraction skips the move. Its temp folder is removed by the
                        // cleanup later.
                        if (!isCancelled()) {
                            File contentFolder = ResourceUtil.findContentSubdir(entryTempPath);
                            ResourceUtil.moveDir(contentFolder, entry.targetDir);
                            // Sets progress exactly to the end of this entry's slice, whatever the
                            // last callback reported.
                            totalProgress = (float) currentEntry / entryCount;
                            publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, zipSize, zipSize, this.totalProgress));
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException from the copy, size scan, extraction or move marks only this
                // entry as failed. The loop carries on with the next one.
                Log.e(LOG_TAG, "Failed to extract zip file " + entry.zipPath, e);
                entry.error = ContentEntry.ExtractError.IO_FAILED;
                publishProgress(new ContentExtractionProgress(entry, entryCount, currentEntry, zipSize, 0, this.totalProgress));
                success = false;
            }

            // Checked after every entry, failed ones included, so a cancel stops the loop before
            // the next archive.
            if (isCancelled()) {
                success = false;
                break;
            }
        }

        // Cleans up after the last entry processed, including when the loop ended by break.
        if (oldZip != null) {
            oldZip.delete();
        }

        if (oldTemp != null) {
            ResourceUtil.deleteDir(oldTemp, true);
        }

        isRunning = false;
        return success;
    }

    /**
     * Calls the listener on the current thread and forwards only the first element.
     * ContentExtractorTask overrides this.
     */
    public void publishProgress(ContentExtractionProgress... progress) {
        ContentExtractorListener listener = listenerRef.get();
        if (listener != null) {
            listener.onEntryExtractProgress(progress[0]);
        }
    }

    /**
     * Notifies the listener at once. The running extraction only stops at its next interrupt poll
     * or at the end of the current entry.
     */
    public void cancel() {
        this.isCancelled = true;
        ContentExtractorListener listener = listenerRef.get();
        if (listener != null) {
            listener.onExtractionCancelled();
        }
    }

    private InputStream openAssetStream(String assetUrl) throws IOException {
        Context context = contextRef.get();
        if (context != null) {
            String assetPath = assetUrl.replaceFirst("file:///android_asset/", "");
            return context.getAssets().open(assetPath);
        } else {
            return null;
        }
    }

    public ContentExtractorListener getExtractorListener() {
        return listenerRef.get();
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
