// Test stand-in for the host's media provider: serves MediaStore image and video rows made from the files of a folder.
package com.sina.weibo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Media provider for Robolectric, registered with
 * {@code Robolectric.setupContentProvider(MediaStoreStub.class, "media")}. Every query rescans the
 * root folder given to setRoot recursively: each picture or video file
 * is a row whose bucket is its parent folder. Rows inserted through insert stay in this instance.
 * Selections are "col=?" terms joined by AND; sort orders are "col", "col ASC" or "col DESC".
 */
public class MediaStoreStub extends ContentProvider {

    private static final Map<String, String> IMAGE_TYPES = Map.of(
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "webp", "image/webp", "gif", "image/gif");
    private static final Map<String, String> VIDEO_TYPES = Map.of(
            "mp4", "video/mp4", "3gp", "video/3gpp", "m4v", "video/x-m4v", "mkv", "video/x-matroska",
            "webm", "video/webm");
    private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "title", "bucket_id",
            "bucket_display_name", "date_added", "date_modified", "_size", "mime_type", "width", "height");
    private static final long INSERTED_ID_BASE = 1_000_000L;

    private static volatile File root;

    private final List<Map<String, Object>> insertedImages = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> insertedVideos = new ArrayList<Map<String, Object>>();

    /** Sets the scanned folder; null falls back to the system property "media". */
    public static void setRoot(File folder) {
        root = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = isVideo(uri);
        List<String> columns = new ArrayList<String>(COLUMNS);
        if (video) {
            columns.add("duration");
        }
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        for (String name : names) {
            if (!columns.contains(name)) {
                throw new IllegalArgumentException("Invalid column " + name);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(scan(video));
        synchronized (this) {
            rows.addAll(video ? insertedVideos : insertedImages);
        }
        Map<String, String> equalities = parseSelection(selection, selectionArgs);
        if (!uri.getLastPathSegment().equals("media")) {
            equalities.put("_id", uri.getLastPathSegment());
        }
        rows.removeIf(row -> !matches(row, equalities));
        if (sortOrder != null) {
            rows.sort(parseSortOrder(sortOrder));
        }
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean video = isVideo(uri);
        String path = values.getAsString("_data");
        File file = new File(path);
        Map<String, Object> row = newRow(file, video);
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        long id;
        synchronized (this) {
            id = INSERTED_ID_BASE + insertedImages.size() + insertedVideos.size();
            row.put("_id", id);
            (video ? insertedVideos : insertedImages).add(row);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the platform's media provider reports a MIME type for
        // image and video URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here; the platform's media provider deletes the matching rows.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, unlike the platform's provider, which updates the matching
        // rows.
        throw new UnsupportedOperationException("update");
    }

    private static boolean isVideo(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("video")) {
            return true;
        }
        if (segments.contains("images")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    /** The root's picture or video rows; _id is the file's index among all media files by path. */
    private static List<Map<String, Object>> scan(boolean video) {
        List<File> files = new ArrayList<File>();
        if (root != null) {
            collect(root, files);
        }
        files.sort(Comparator.comparing(File::getPath));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (VIDEO_TYPES.containsKey(extension(file)) == video) {
                Map<String, Object> row = newRow(file, video);
                // Ids are 1-based positions in the path-sorted list of all picture and video files
                // and are worked out again on each query, so adding or removing a file shifts
                // later ids; the platform's ids are stable database row ids. For example, files
                // a.jpg, b.mp4 and c.png give image ids 1 and 3 and video id 2.
                row.put("_id", (long) i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (IMAGE_TYPES.containsKey(extension(child)) || VIDEO_TYPES.containsKey(extension(child))) {
                files.add(child);
            }
        }
    }

    private static Map<String, Object> newRow(File file, boolean video) {
        String ext = extension(file);
        String name = file.getName();
        File parent = file.getParentFile();
        long seconds = file.lastModified() / 1000;
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("_data", file.getPath());
        row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("bucket_id", parent == null ? 0 : parent.getPath().hashCode());
        row.put("bucket_display_name", parent == null ? null : parent.getName());
        row.put("date_added", seconds);
        row.put("date_modified", seconds);
        row.put("_size", file.length());
        row.put("mime_type", video ? VIDEO_TYPES.get(ext) : IMAGE_TYPES.get(ext));
        int width = 0;
        int height = 0;
        // Videos always get 0 width and height here, while the platform's provider records a
        // video's frame size.
        if (!video) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            width = Math.max(0, options.outWidth);
            height = Math.max(0, options.outHeight);
        }
        row.put("width", width);
        row.put("height", height);
        if (video) {
            row.put("duration", duration(file));
        }
        return row;
    }

    /** The video's duration in ms from MediaMetadataRetriever, or 0 when it cannot tell. */
    private static long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Parses "col=?" terms joined by AND into column -> argument. */
    private static Map<String, String> parseSelection(String selection, String[] args) {
        Map<String, String> equalities = new HashMap<String, String>();
        if (selection == null || selection.trim().isEmpty()) {
            return equalities;
        }
        // Only equality terms joined by AND, with one argument each, are understood; the
        // platform's provider takes any SQL WHERE clause, so OR, LIKE, IN or literal values throw
        // here.
        String[] terms = selection.split("(?i)\\s+AND\\s+");
        for (int i = 0; i < terms.length; i++) {
            String[] sides = terms[i].split("=");
            if (sides.length != 2 || !sides[1].trim().equals("?") || args == null || i >= args.length) {
                throw new IllegalArgumentException("Unsupported selection " + selection);
            }
            equalities.put(sides[0].trim(), args[i]);
        }
        return equalities;
    }

    private static boolean matches(Map<String, Object> row, Map<String, String> equalities) {
        for (Map.Entry<String, String> term : equalities.entrySet()) {
            if (!String.valueOf(row.get(term.getKey())).equals(term.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Parses "col", "col ASC" or "col DESC" into a row comparator (numbers compare as numbers). */
    private static Comparator<Map<String, Object>> parseSortOrder(String sortOrder) {
        // Only one column with an optional direction is accepted; the platform hands the order to
        // SQL, so several columns or expressions work there but throw here.
        String[] parts = sortOrder.trim().split("\\s+");
        if (parts.length > 2 || parts.length == 2 && !parts[1].matches("(?i)ASC|DESC")) {
            throw new IllegalArgumentException("Unsupported sort order " + sortOrder);
        }
        String column = parts[0];
        Comparator<Map<String, Object>> comparator = (a, b) -> {
            Object x = a.get(column);
            Object y = b.get(column);
            if (x instanceof Number && y instanceof Number) {
                return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
            }
            return String.valueOf(x).compareTo(String.valueOf(y));
        };
        return parts.length == 2 && parts[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator;
    }
}
