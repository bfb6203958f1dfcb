package de.ixlavan.sophia;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds document packages for tests: a {@code .sophia} folder with SOPHiAContent.json, SOPHiAContent.sqlite made
 * with Android's SQLite from schema.sql plus the caller's inserts, and tiny asset files; and zips them.
 */
public class TestDocuments {

    /** A 1x1 PNG; written for each named asset (a media player in the host is described by the test, not by its bytes). */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==", 0);

    /**
     * Builds {@code folder} (named *.sophia) holding the document {@code name}/{@code version}; inserts are SQL
     * statements, each ending a line with ';'; assets are paths like "Image/a.png".
     */
    public static File build(File folder, String name, int version, String inserts, String... assets) throws IOException {
        folder.mkdirs();
        // The name is inserted into the JSON without escaping, so it must not contain a quote or
        // backslash.
        write(new File(folder, "SOPHiAContent.json"), ("{\"SODocumentName\":\"" + name + "\",\"SODocumentVersion\":" + version
                + ",\"SODocumentLanguageCount\":1,\"SODocumentTourCount\":1}").getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder, "SOPHiAContent.sqlite").getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try (InputStream in = TestDocuments.class.getResourceAsStream("/schema.sql")) {
            // "\A" makes the whole schema one token, and the inserts follow it. Splitting only
            // where ';' ends a line means a ';' inside a line stays in its statement.
            for (String sql : (new Scanner(in, "UTF-8").useDelimiter("\\A").next() + inserts).split("(?m);\\s*$")) {
                // Skips the blank piece left after the last ';'.
                if (!sql.trim().isEmpty()) db.execSQL(sql);
            }
        }
        // Closed before the assets and zip are written, so the sqlite file is complete on disk.
        db.close();
        for (String asset : assets) {
            // Creates the parent folders for nested paths like "Image/a.png". Every asset gets the
            // same PNG bytes, whatever its extension.
            new File(folder, asset).getParentFile().mkdirs();
            write(new File(folder, asset), PNG);
        }
        return folder;
    }

    /** Zips the folder as {@code <folder name>/...} into the given file. */
    public static File zip(File folder, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).toArray(File[]::new)) {
                if (file.isFile()) {
                    // Entry names are relative to the folder's parent, e.g.
                    // "x.sophia/Image/a.png". Folders get no entries of their own.
                    out.putNextEntry(new ZipEntry(folder.getName() + file.getPath().substring(folder.getPath().length())));
                    out.write(Files.readAllBytes(file.toPath()));
                }
            }
        }
        return zip;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
