package de.ixlavan.sophia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import de.ixlavan.sophia.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The Class ResourceUtil.
 * 
 */
public final class ResourceUtil {

    /** The Constant KB, convenient to determine human readable file size */
    public static float KB = 1024;

    /**
     * The Constant MB, convenient to determine human readable file size. This is a <b>const</b>, but typed as float for
     * practical reasons. Don't overwrite it!
     */
    public static float MB = KB * 1024;

    /**
     * The Constant GB, convenient to determine human readable file size. This is a <b>const</b>, but typed as float for
     * practical reasons. Don't overwrite it!
     */
    public static float GB = MB * 1024;

    private static final int SIZE_4K = 4096;

    private static final int SIZE_8K = 8192;

    private static final int SIZE_64K = 65536;

    private static final String LOG_TAG = "ResourceUtil";

    /** URL prefix for files in the app's assets */
    public static final String ASSET_FILE_SCHEMA = "file:///android_asset/";

    /** The Constant HIDDEN_FILE_ENTRY. */
    private static final String HIDDEN_FILE_ENTRY = "/.";

    /** The Constant B_LABEL. */
    private static final String B_LABEL = " Bytes";

    /** The Constant KB_LABEL. */
    private static final String KB_LABEL = " KB";

    /** The Constant MB_LABEL. */
    private static final String MB_LABEL = " MB";

    /** The Constant GB_LABEL. */
    private static final String GB_LABEL = " GB";

    /** Default name of the file which stores the SOPHiA identifier */
    public static final String CONTENT_IDENTIFIER_FILE_NAME = "content.identifier";

    /**
     * Instantiates a new resource util.
     */
    private ResourceUtil() {
    }

    /**
     * Creates a bitmap from a base64 encoded string.
     * 
     * @param base64
     *            the base64
     * @return the bitmap
     */
    @Deprecated
    public static Bitmap createImage(final String base64) {
        // Two characters are cut from each end, so input of length 4 or less has nothing left to
        // decode and gives null.
        if (base64 == null || base64.length() <= 4) {
            return null;
        }
        String base64Picture = base64;
        base64Picture = base64Picture.substring(2, base64.length() - 2);
        // The two-character text "\n" (backslash, n) is replaced by a real line break before
        // decoding.
        final Matcher matcher = Pattern.compile("\\\\n").matcher("");
        base64Picture = matcher.reset(base64Picture).replaceAll("\n");
        final byte[] decoded = Base64.decode(base64Picture, Base64.DEFAULT);
        // Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory
        // returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
    }

    /**
     * Checks if it is a key for a resource string or not.
     * 
     * @param key
     *            the key to check
     * @param context
     *            for retrieving the string from the resources
     * @return <code>true</code> if it is a resource key, else <code>false</code>
     */
    public static boolean hasString(final String key, final Context context) {
        // getIdentifier returns 0 when no string resource of that name exists in the app package.
        final int identifier = context.getResources().getIdentifier(key, "string", context.getPackageName());

        return identifier > 0;
    }

    /**
     * Retrieves the string for the passed key.
     * 
     * @param key
     *            the key to retrieve the string
     * @param context
     *            a context which is necessary for the resources
     * @return the string if it is defined in the resources else the passed key
     */
    public static String getString(final String key, final Context context) {
        final int identifier = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (identifier > 0) {
            return context.getString(identifier);
        }
        else {
            // Unknown keys are returned unchanged, so literal text passes through.
            return key;
        }
    }

    /**
     * Reads the text file from the passed file as a string.
     * 
     * @param file
     *            the file to read the text from
     * @return the string
     * @throws IOException
     *             if an input/output error occurs
     */
    public static String readTextFile(final File file) throws IOException {
        // Files that are missing, not regular or not readable return null instead of throwing.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }
        final StringBuffer buf = new StringBuffer();
        String line;

        final BufferedReader reader = new BufferedReader(new FileReader(file.getAbsoluteFile()), SIZE_4K);
        while ((line = reader.readLine()) != null) {
            // readLine() drops the line separators, so the lines are joined without breaks.
            buf.append(line);
        }
        reader.close();
        return buf.toString();
    }

    /**
     * Reads a stream.
     * 
     * @param stream
     *            the stream to read.
     * @return the string
     * @throws IOException
     *             if an input/output error occurs
     */
    public static String readStream(final InputStream stream) throws IOException {
        String line;
        final BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream), SIZE_4K);
        final StringBuilder responseStrBuilder = new StringBuilder();

        while ((line = streamReader.readLine()) != null) {
            // Line separators are dropped here too. The stream is not closed; the caller keeps it.
            responseStrBuilder.append(line);
        }
        return responseStrBuilder.toString();
    }

    /**
     * Writes a string as a text file to the given file.
     * 
     * @param file
     *            the file to write the text to
     * @param content
     *            the content to write
     * @throws IOException
     *             if an input/output error occurs
     */
    public static void writeTextFile(final File file, final String content) throws IOException {
        // PrintWriter(File) creates or truncates the file and uses the default charset. Its write
        // errors are not thrown; only opening the file can raise an IOException.
        final PrintWriter out = new PrintWriter(file);
        out.write(content);
        out.close();
    }

    /**
     * Convert a byte array into a string.
     * 
     * @param bytes
     *            digest from the {@link MessageDigest}
     * @return the string
     */
    private static String checksumToString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps negative bytes to 0-255, so -1 becomes "ff". A single digit
            // gets a leading zero, so 0x0A becomes "0a". Each byte always yields two lowercase hex
            // chars.
            final String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() == 1) {
                sb.append(0);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Generates the MD5 Hash from a string.
     * 
     * @param str
     *            the string to generate the MD5
     * @return the String containing the hash or <code>null</code> if it cannot be generated
     */
    public static String getMD5Hash(final String str) {
        if (str != null) {
            try {
                final MessageDigest messDigest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so non-ASCII text hashes the same
                // only where that charset matches.
                return checksumToString(messDigest.digest(str.getBytes()));
            }
            catch (final NoSuchAlgorithmException e) {
                Log.e(LOG_TAG, "Could not generate the md5 checksum.", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Generates the MD5 Hash from a file.
     * 
     * @param file
     *            the file to generate the MD5
     * @return the String containing the hash or <code>null</code> if it cannot be generated
     */
    public static String getMD5Hash(final File file) {
        if (file != null) {
            MessageDigest messDigest;
            try {
                messDigest = MessageDigest.getInstance("MD5");
            }
            catch (final NoSuchAlgorithmException e) {
                Log.e(LOG_TAG, "Could not generate the md5 checksum.", e);
                return null;
            }
            byte[] buf = new byte[SIZE_8K];
            int len = 0;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The file is read in 8 KB chunks, so it is never held in memory whole.
                while ((len = fis.read(buf)) != -1) {
                    messDigest.update(buf, 0, len);
                }
                return checksumToString(messDigest.digest());
            }
            catch (final IOException e) {
                Log.e(LOG_TAG, "Failed to read the file for generating the md5 checksum: " + file.toString(), e);
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (final IOException e) {
                        // ignore
                    }
                }
            }

        }
        return null;
    }

    /**
     * getMD5Hash returns lowercase hex, so the comparison ignores case to accept uppercase
     * checksums. A null hash compares unequal and gives false. checksum itself must not be null.
     */
    public static boolean isValidMD5Checksum(final String checksum, final File file) {
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        return checksum.equalsIgnoreCase(ResourceUtil.getMD5Hash(file));
    }

    /**
     * Delete files.
     * 
     * @param file
     *            the file to delete
     */
    public static void delete(final File file) {
        // If it's not a directory, it's a file so we just delete it
        if (file.isDirectory()) {
            // Directories are removed together with their whole content.
            ResourceUtil.deleteDir(file, true);
        }
        else {
            file.delete();
        }
    }

    /**
     * Deletes the folder with the choice to delete or not the content.
     * 
     * @param currentDir
     *            the folder to delete
     * @param deleteContent
     *            <code>true</code> if the content shall be deleted too
     */
    public static void deleteDir(final File currentDir, final boolean deleteContent) {
        if (currentDir.isDirectory()) {
            final File[] children = currentDir.listFiles();
            final int len = children.length;
            if (deleteContent) {
                for (int i = 0; i < len; ++i) {
                    final File file = children[i];
                    if (file.isDirectory()) {
                        // Recursive delete
                        deleteDir(file, deleteContent);
                    }
                    else {
                        // Just delete we don't care, at least we try
                        file.delete();
                    }
                }
            }
            // With deleteContent false, the directory is removed only when it was empty.
            if (deleteContent || len == 0) {
                currentDir.delete();
            }
        }
    }

    /**
     * Moves the content from source to destination. If the destination doesn't exists it will be created.
     * 
     * @param source
     *            the source from where the content is moved
     * @param destination
     *            the destination to where the content is moved
     * @throws IOException
     *             if an input/output error occurs
     */
    public static void moveDir(final File source, final File destination) throws IOException {
        if (source.equals(destination)) {
            return;
        }
        // renameTo moves the whole tree at once when it can. When it fails, for example across
        // file systems, each child is moved one by one.
        if (!source.renameTo(destination)) {
            if (!destination.exists()) {
                destination.mkdirs();
            }
            final File[] children = source.listFiles();
            if (children != null) {
                for (final File file : children) {
                    final File destFile = new File(destination, file.getName());
                    if (file.isDirectory()) {
                        // Recursive move
                        moveDir(file, destFile);
                    }
                    else {
                        // Move file
                        moveFile(file, destFile);
                    }
                    // hopefully it works
                    file.delete();
                }
            }
        }
    }

    /**
     * Moves the content from source to destination. If the destination doesn't exists it will be created.
     * 
     * @param source
     *            the source from where the content is moved
     * @param destination
     *            the destination to where the content is moved
     * @throws IOException
     *             if an input/output error occurs
     */
    public static void moveFile(final File source, final File destination) throws IOException {
        // Rename is tried first. On failure the data is copied, and the source is removed only
        // afterwards.
        if (!source.renameTo(destination)) {
            copyFile(source, destination);
            source.delete();
        }
    }

    public static void copyFile(final File source, final File destination) throws IOException {
        // Without this check, opening the destination for output would truncate the source before
        // it is read.
        if (source.equals(destination)) {
            return;
        }
        final File destParent = destination.getParentFile();
        if (!destParent.exists()) {
            destParent.mkdirs();
        }
        // Space is checked against the source length on the destination's file system before any
        // byte is written.
        if (!ResourceUtil.isStorageSpaceAvailable(destParent.getAbsolutePath(), source.length())) {
            throw new IOException("Cannot copy file because there's not enough space available");
        }

        // saveStream closes this stream.
        ResourceUtil.saveStream(new FileInputStream(source), destination);
    }

    /**
     * This method takes ownership of source, which is closed in the finally block even when
     * copying fails.
     */
    public static void saveStream(final InputStream source, final File destination) throws IOException {
        final File destParent = destination.getParentFile();
        if (!destParent.exists()) {
            destParent.mkdirs();
        }

        BufferedInputStream bufIn = null;
        BufferedOutputStream bufOut = null;
        final byte[] buf = new byte[SIZE_8K];
        try {
            bufIn = new BufferedInputStream(source, SIZE_8K);
            bufOut = new BufferedOutputStream(new FileOutputStream(destination), SIZE_8K);

            int len;
            while ((len = bufIn.read(buf)) != -1) {
                bufOut.write(buf, 0, len);
            }
            bufOut.flush();
        }
        finally {
            if (bufIn != null) {
                bufIn.close();
            }
            if (bufOut != null) {
                bufOut.close();
            }
        }
    }

    /**
     * Joins the elements of a list to one string divided by the passed delimiter.
     * 
     * @param list
     *            the list to join
     * @param delimiter
     *            the delimiter which divided the elements
     * @return a character sequence with all elements of the list in one string
     */
    public static CharSequence join(final List<?> list, final CharSequence delimiter) {
        // The delimiter goes only between elements, so [a, b, c] with "-" gives "a-b-c". An empty
        // list gives an empty sequence. The builder itself is returned.
        final StringBuilder builder = new StringBuilder();
        final Iterator<?> iterator = list.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (!iterator.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder;
    }

    /**
     * Retrieves the extracted size of a zip-file
     * 
     * @param zipFile
     *            the zip-file
     * @return extracted size
     * @throws IOException
     */
    public static long getZipExtractedSize(final File zipFile) throws IOException {
        final ZipFile zip = new ZipFile(zipFile);
        final Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

        long size = 0;

        while (zipFileEntries.hasMoreElements()) {
            final ZipEntry entry = zipFileEntries.nextElement();
            // Sizes come from the central directory, and directory entries normally add 0.
            // getSize() returns -1 when a size is unknown, and that value is added as is.
            size += entry.getSize();
        }
        zip.close();
        return size;
    }

    public static long getZipExtractedSize(final InputStream stream) throws IOException {
        long extractedSize = 0;
        final ZipInputStream zipStream = new ZipInputStream(stream);
        try {
            while (true) {
                final ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (!entry.isDirectory()) {
                    // Entries written with a data descriptor report -1 in the local header. Only
                    // positive sizes are summed, so the result can be below what extraction
                    // writes.
                    final long size = entry.getSize();
                    if (size > 0) {
                        extractedSize += size;
                    }
                }
            }
        }
        finally {
            zipStream.close();
        }
        return extractedSize;
    }

    /**
     * Checks if is hidden file.
     * 
     * @param path
     *            the path to a file
     * @return true, if is hidden file
     */
    private static boolean isHiddenFile(final String path) {
        // This matches names starting with ".", any path component starting with "." (the "/."
        // check), and anything containing "__MACOSX". Example: "x/.DS_Store" and "__MACOSX/a" are
        // hidden, "x/a.txt" is not.
        return path.startsWith(".") || path.contains("__MACOSX") || path.contains(HIDDEN_FILE_ENTRY);
    }

    /**
     * Resolves the name of a zip entry against the destination directory.
     * 
     * @param destination
     *            the directory to extract into
     * @param fileName
     *            the name of the zip entry
     * @return the file inside the destination directory
     * @throws IOException
     *             if the entry would be placed outside the destination directory
     */
    private static File resolveZipEntry(final File destination, final String fileName) throws IOException {
        final File outputFile = new File(destination, fileName);
        String destPath = destination.getCanonicalPath();
        final String outPath = outputFile.getCanonicalPath();
        // The separator is appended only once, since a root path such as "/" already ends with it.
        if (!destPath.endsWith(File.separator)) {
            destPath = destPath + File.separator;
        }
        // Both paths are canonical, so "..", "." and symlinks are resolved before comparing. The
        // trailing separator keeps a sibling such as "/sd/outx" from passing as inside "/sd/out".
        // The second test lets a name that resolves to the destination itself through. Example:
        // destination "/sd/out" and entry "../etc/a" give "/sd/etc/a", which throws.
        if (!outPath.startsWith(destPath) && !(outPath + File.separator).equals(destPath)) {
            throw new IOException("Zip entry is outside of the target directory: " + fileName);
        }
        return outputFile;
    }

    /**
     * Extracts the zip file into the destination. Stops when the interruptor requests it.
     * 
     * @param zipFile
     *            the zip file to extract
     * @param destination
     *            the directory to extract the zip file
     * @throws IOException
     *             if an input/output error occurs
     */
    public static void zipExtract(final File zipFile, final File destination, final ZipExtractProgressListener listener,
            final ZipExtractInterruptor interruptor) throws IOException {
        boolean ok = true;
        if (!destination.exists()) {
            destination.mkdirs();
        }
        final ZipFile zip = new ZipFile(zipFile);
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            long extractedSize = 0;
            final byte[] buf = new byte[SIZE_64K];
            int len = 0;
            // This opens the archive a second time to sum all entry sizes, hidden ones included,
            // and that sum is the total passed to the listener.
            final long totalSize = ResourceUtil.getZipExtractedSize(zipFile);
            final Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            File outputFile;
            while (zipFileEntries.hasMoreElements()) {
                final ZipEntry entry = zipFileEntries.nextElement();
                if (!isHiddenFile(entry.getName())) {
                    String fileName = entry.getName();
                    // Fix for Froyo and older
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        // Encoding as ISO-8859-1 turns each char back into one byte, and those
                        // bytes are then read as UTF-8. This applies only at or below FROYO.
                        fileName = new String(fileName.getBytes("ISO-8859-1"), "UTF-8");
                    }
                    // This runs before any directory or file is created, so one entry pointing
                    // outside the destination aborts the whole extraction with an IOException.
                    outputFile = resolveZipEntry(destination, fileName);
                    if (entry.isDirectory()) {
                        // We don't care to know if creating the folders was
                        // successful or not since we are only looking for the
                        // files we need
                        ok = outputFile.mkdirs();
                        // mkdirs() also returns false when the directory already exists, so this
                        // can log for directories that are present.
                        if (!ok) {
                            Log.e(LOG_TAG, "Failed to create directory " + outputFile.getAbsolutePath());
                        }
                        continue;
                    }

                    final File outputFileParent = outputFile.getParentFile();
                    // The parent is created here as well, because an archive need not list a
                    // directory entry before its files.
                    if (outputFileParent != null && !outputFileParent.exists()) {
                        ok = outputFileParent.mkdirs();
                        if (!ok) {
                            Log.e(LOG_TAG, "Failed to create directory " + outputFile.getAbsolutePath());
                        }
                    }
                    try {
                        inputStream = zip.getInputStream(entry);
                        outputStream = new BufferedOutputStream(new FileOutputStream(outputFile), SIZE_64K);
                        while ((len = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                            // Progress is counted only when a listener is set; otherwise
                            // extractedSize stays 0.
                            if (listener != null) {
                                extractedSize += len;
                                listener.onProgress(totalSize, extractedSize);
                            }
                            if (interruptor != null) {
                                if (interruptor.interrupt()) {
                                    // Returning here stops mid-entry. The finally blocks still
                                    // close both streams and the zip, and the file being written
                                    // stays on disk with what was copied so far.
                                    return;
                                }
                            }
                        }
                    }
                    finally {
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }
                else if (listener != null) {
                    // Skipped hidden entries still add their size, so the reported progress can
                    // reach totalSize, which counts every entry.
                    extractedSize += entry.getSize();
                    listener.onProgress(totalSize, extractedSize);
                }
            }
        }
        finally {
            zip.close();
        }
    }

    /**
     * Extracts an inputStream holding a zip into the destination.
     * 
     * @param inputStream
     *            inputstream holding the zip
     * @param destination
     *            the directory to extract the zip file
     * 
     * @throws IOException
     *             if an input/output error occurs
     */
    public static void zipExtract(final InputStream inputStream, final File destination) throws IOException {
        boolean ok = true;
        if (!destination.exists()) {
            destination.mkdirs();
        }
        OutputStream outputStream = null;
        final byte[] buffer = new byte[SIZE_64K];
        final ZipInputStream zipStream = new ZipInputStream(inputStream);
        int len = 0;
        try {
            while (true) {
                final ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                // Hidden entries are skipped without reading them, and getNextEntry() passes over
                // their remaining data.
                if (isHiddenFile(entry.getName())) {
                    continue;
                }

                String fileName = entry.getName();
                // Fix for Froyo and older
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    fileName = new String(fileName.getBytes("ISO-8859-1"), "UTF-8");
                }
                // This is checked before anything is written, so an entry outside the destination
                // aborts the extraction.
                final File outputFile = resolveZipEntry(destination, fileName);
                if (entry.isDirectory()) {
                    // We don't care to know if creating the folders was
                    // successful or not since we are only looking for the
                    // files we need
                    ok = outputFile.mkdirs();
                    if (!ok) {
                        Log.e(LOG_TAG, "Failed to create directory " + outputFile.getAbsolutePath());
                    }
                    continue;
                }

                final File outputFileParent = outputFile.getParentFile();
                if (outputFileParent != null && !outputFileParent.exists()) {
                    ok = outputFileParent.mkdirs();
                    if (!ok) {
                        Log.e(LOG_TAG, "Failed to create directory " + outputFile.getAbsolutePath());
                    }
                }
                try {
                    outputStream = new FileOutputStream(outputFile);
                    // ZipInputStream.read() returns -1 at the end of the current entry, not of the
                    // archive; getNextEntry() moves on to the next one.
                    while ((len = zipStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    outputStream.close();
                    zipStream.closeEntry();
                }
                finally {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                }

            }
        }
        finally {
            // Closing the ZipInputStream also closes the caller's inputStream.
            zipStream.close();
        }
    }

    /**
     * Converts bytes into megabytes.
     * 
     * @param bytes
     *            the size in bytes
     * @return the size in whole megabytes
     */
    public static long bytesToMb(final long bytes) {
        // Integer division by 1,048,576 truncates, so 5,000,000 bytes give 4.
        return bytes / (int) MB;
    }

    /**
     * Converts bytes into human readable format (KB, MB, GB)
     * 
     * @param filesizeInBytes
     *            file size in Bytes
     * @return String human readable file size
     */
    public static CharSequence getHumanReadableSize(final long filesizeInBytes) {

        float size;
        String sizeLabel;

        // Comparisons and divisions are done in float. Example: 1536 bytes give "1.50 KB", and
        // 1,048,576 give "1.00 MB".
        if (filesizeInBytes >= GB) {
            size = filesizeInBytes / GB;
            sizeLabel = GB_LABEL;
        }
        else if (filesizeInBytes >= MB) {
            size = filesizeInBytes / MB;
            sizeLabel = MB_LABEL;
        }
        else if (filesizeInBytes >= KB) {
            size = filesizeInBytes / KB;
            sizeLabel = KB_LABEL;
        }
        else {
            size = filesizeInBytes;
            sizeLabel = B_LABEL;
        }

        // format the number
        final StringBuilder formattedSizeNumber = new StringBuilder(String.format("%.2f", size));

        // String.format uses the default locale, so the decimal separator may be a comma.
        formattedSizeNumber.append(sizeLabel);

        return formattedSizeNumber;
    }

    /**
     * Determine if the given space in byte is available on external storage.
     * 
     * @param contextPath
     *            path in application directory
     * @param requiredSpace
     *            the required space
     * @return true if the space is available, otherwise false.
     */
    public static boolean isStorageSpaceAvailable(final String contextPath, final long requiredSpace) {
        final StatFs stat = new StatFs(contextPath);
        long availableSpace;
        // Both factors are widened before multiplying. For example, 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000, which is beyond int range.
        availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace >= requiredSpace;
    }

    public static File findContentSubdir(final File root) {
        final File[] children = root.listFiles();
        String path = root.getAbsolutePath();
        if (children != null) {
            // count ends as the number of visible children, and path holds the last visible one.
            int count = children.length;
            for (final File file : children) {
                // The test runs on the absolute path, so a dot-prefixed directory anywhere above
                // root makes every child count as hidden.
                if (!file.isHidden() && !ResourceUtil.isHiddenFile(file.getAbsolutePath())) {
                    path = file.getAbsolutePath();
                }
                else {
                    count--;
                }
            }
            // The search descends only while there is exactly one visible child. If that child is
            // a file, listFiles() returns null for it and the file itself is returned.
            if (count == 1) {
                return findContentSubdir(new File(path));
            }
        }
        return root;
    }

    public static File getContentDestination(final Context context, final String contentId) {
        return new File(context.getExternalFilesDir(null), "SOPHiA" + File.separator + contentId);
    }

    /**
     * Icon list
     */
    public enum TabIcon {

        /** The book. */
        BOOK("tab_icon_book", "icon_tab_book", R.drawable.tab_icon_book),

        /** The calendar. */
        CALENDAR("tab_icon_calendar", "icon_tab_calendar", R.drawable.tab_icon_calendar),

        /** The food. */
        FOOD("tab_icon_food", "icon_tab_food", R.drawable.tab_icon_food),

        /** The guide. */
        GUIDE("tab_icon_guide", "icon_tab_guide", R.drawable.tab_icon_guide),

        /** The headphones. */
        HEADPHONES("tab_icon_headphones", "icon_tab_headphones", R.drawable.tab_icon_headphones),

        /** The highlight. */
        HIGHLIHGHT("tab_icon_highlight", "icon_tab_star", R.drawable.tab_icon_highlight),

        /** The highlights. */
        HIGHLIGHTS("tab_icon_highlights", "icon_tab_highlights", R.drawable.tab_icon_highlights),

        /** The home. */
        HOME("tab_icon_home", "icon_tab_home", R.drawable.tab_icon_home),

        /** The info classic. */
        INFO_CLASSIC("tab_icon_info_classic", "icon_tab_info", R.drawable.tab_icon_info_classic),

        /** The info modern. */
        INFO_MODERN("tab_icon_info_modern", "icon_tab_info_modern", R.drawable.tab_icon_info_modern),

        /** The keypad. */
        KEYPAD("tab_icon_keypad", "icon_tab_keypad", R.drawable.tab_icon_keypad),

        /** The list. */
        LIST("tab_icon_list", "icon_tab_list", R.drawable.tab_icon_list),

        /** The map. */
        MAP("tab_icon_map", "icon_tab_map", R.drawable.tab_icon_map),

        /** The movie classic. */
        MOVIE("tab_icon_movie", "icon_tab_movie", R.drawable.tab_icon_movie),

        /** The movie. */
        MOVIE2("tab_icon_movie2", null, R.drawable.tab_icon_movie2),

        /** The play. */
        PLAY("tab_icon_play", "icon_tab_media", R.drawable.tab_icon_play);

        /** The resource id. */
        public final int resourceId;

        /** The name. */
        public final String resourceName;

        /**
         * This is a second key accepted by getResourceId and may be null.
         */
        public final String alternateName;

        /**
         * Instantiates a new tab icon.
         * 
         * @param name
         *            the name
         * @param alternateName
         *            an alternative name, may be <code>null</code>
         * @param resId
         *            the res id
         */
        private TabIcon(final String name, final String alternateName, final int resId) {
            this.resourceId = resId;
            this.resourceName = name;
            this.alternateName = alternateName;
        }

        /**
         * Matches either the resource name or the alternate name. Returns 0 when key is null or
         * nothing matches. A null alternateName never matches.
         */
        public static int getResourceId(final String key) {
            if (key != null) {
                for (final TabIcon icon : TabIcon.values()) {
                    if (key.equals(icon.resourceName) || key.equals(icon.alternateName)) {
                        return icon.resourceId;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Implementations can return the progress of zip-extraction.
     */
    public interface ZipExtractProgressListener {

        /**
         * 
         * @param totalSize
         *            the total extracted size of the zip
         * @param extractedSize
         *            the size extracted so far
         */
        void onProgress(long totalSize, long extractedSize);

    }

    /**
     * zipExtract(File, ...) polls this after every buffer it writes; returning true stops the
     * extraction at once.
     */
    public interface ZipExtractInterruptor {

        boolean interrupt();

    }

}
