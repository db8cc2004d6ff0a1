/*
 * Builds the album's folder list and media grids from MediaStore queries, and supplies bitmap,
 * path and video helpers. MediaLoader queries pictures, videos or both, newest first. The bucket
 * builders run it once and group the result into synthetic all-media buckets and one bucket per
 * folder. Each bucket keeps a loader that reloads its contents later. Video thumbnails go through
 * a byte-bounded in-memory cache shared by createVideoThumbnail, hasThumbnail and getThumbnail.
 */
package com.sina.weibo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.sina.resources.R;
import com.sina.weibo.models.PicAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads the device's pictures and videos from MediaStore as album buckets and media items, and
 * holds the bitmap helpers the album, editor, player and camera screens share.
 */
public class DeviceUtils {

    /** The bucket of every picture (in getAllBuckets' list, of every picture and video). */
    private static final int ALL_PICTURES_BUCKET_ID = 4096;
    /** The bucket of every video. */
    private static final int ALL_VIDEOS_BUCKET_ID = 4097;

    /**
     * Column order matters: queryInto reads the path at index 1, the bucket id at 2, the bucket
     * name at 3, the date at 4 and, for videos only, the duration at 5.
     */
    private static final String[] IMAGE_PROJECTION = {
            "_id", "_data", "bucket_id", "bucket_display_name", "date_added"};
    private static final String[] VIDEO_PROJECTION = {
            "_id", "_data", "bucket_id", "bucket_display_name", "date_added", "duration"};
    /**
     * Filled with the bucket id as a string argument rather than having the id inlined into the
     * query.
     */
    private static final String BUCKET_SELECTION = "bucket_id=?";
    /**
     * Newest first; createThumbnail relies on this to take the newest picture from the first row.
     */
    private static final String SORT_ORDER = "date_added DESC";

    /** Thumbnails made by createVideoThumbnail, keyed by file path and bounded by bytes. */
    private static final LruCache<String, Bitmap> THUMBNAILS =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
                // sizeOf returns bytes, so the cap of one sixteenth of the maximum heap is
                // measured in bytes. With a 256 MB heap that allows 16 MB of thumbnails, after
                // which the least recently used are evicted. The min with Integer.MAX_VALUE keeps
                // the int cast from overflowing on very large heaps.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private DeviceUtils() {
    }

    /** Picture and video buckets: all media (4096), all videos (4097), then the folders. */
    public static List<BucketInfo> getAllBuckets(Context context) {
        // One combined query feeds every bucket, so the folder counts and both all buckets come
        // from the same snapshot.
        MediaLoader loader = new MediaLoader(true, true);
        List<MediaInfo> media = loader.query(context, null);
        List<BucketInfo> buckets = new ArrayList<BucketInfo>();
        // With no media at all the list is empty, without even the all buckets.
        if (media.isEmpty()) {
            return buckets;
        }
        List<MediaInfo> videos = new ArrayList<MediaInfo>();
        for (MediaInfo info : media) {
            // Type 2 marks a video, so the videos bucket is filtered from the same list instead of
            // being queried again.
            if (info.getType() == 2) {
                videos.add(info);
            }
        }
        // The all-media bucket uses id 4096 with the combined loader, so loading it returns both
        // pictures and videos, while the videos bucket gets a video-only loader. The videos bucket
        // is added even when there are no videos, with count 0 and no cover.
        buckets.add(allBucket(ALL_PICTURES_BUCKET_ID, context.getString(R.string.photo_album_all_photos_videos), media, loader));
        buckets.add(allBucket(ALL_VIDEOS_BUCKET_ID, context.getString(R.string.photo_album_all_videos), videos,
                new MediaLoader(false, true)));
        buckets.addAll(folderBuckets(media, loader));
        return buckets;
    }

    /** Picture buckets, newest first; withAllBucket puts the all-pictures bucket (4096) first. */
    public static List<BucketInfo> getImageBuckets(Context context, boolean withAllBucket) {
        return kindBuckets(context, new MediaLoader(true, false), withAllBucket, ALL_PICTURES_BUCKET_ID,
                R.string.photo_album_all_photos);
    }

    /** Video buckets, newest first; withAllBucket puts the all-videos bucket (4097) first. */
    public static List<BucketInfo> getVideoBuckets(Context context, boolean withAllBucket) {
        return kindBuckets(context, new MediaLoader(false, true), withAllBucket, ALL_VIDEOS_BUCKET_ID,
                R.string.photo_album_all_videos);
    }

    private static List<BucketInfo> kindBuckets(Context context, MediaLoader loader, boolean withAllBucket,
            int allId, int allName) {
        List<MediaInfo> media = loader.query(context, null);
        List<BucketInfo> buckets = new ArrayList<BucketInfo>();
        if (media.isEmpty()) {
            return buckets;
        }
        if (withAllBucket) {
            buckets.add(allBucket(allId, context.getString(allName), media, loader));
        }
        buckets.addAll(folderBuckets(media, loader));
        return buckets;
    }

    private static BucketInfo allBucket(int id, String name, List<MediaInfo> media, MediaLoader loader) {
        BucketInfo bucket = new BucketInfo(id, name, null, loader);
        // media is newest first, so its first item is the newest and becomes the cover.
        bucket.coverPath = media.isEmpty() ? null : media.get(0).getPath();
        bucket.count = media.size();
        return bucket;
    }

    /** Groups newest-first media by folder, ordered by newest item (BucketAdapter places the camera folder). */
    private static List<BucketInfo> folderBuckets(List<MediaInfo> media, MediaLoader loader) {
        // LinkedHashMap keeps first-insertion order. Since media is newest first, each bucket is
        // created at its newest item, which becomes the cover, and buckets come out ordered by
        // that item. Example: items from folders A, B, A give A (count 2) then B (count 1).
        LinkedHashMap<Integer, BucketInfo> byId = new LinkedHashMap<Integer, BucketInfo>();
        for (MediaInfo info : media) {
            BucketInfo bucket = byId.get(info.bucketId);
            if (bucket == null) {
                String folder = new File(info.getPath()).getParent();
                // MediaStore's bucket name is preferred; the folder's own name is the fallback
                // when that column is null.
                String name = info.bucketName != null ? info.bucketName : new File(folder).getName();
                bucket = new BucketInfo(info.bucketId, name, folder, loader);
                bucket.coverPath = info.getPath();
                byId.put(info.bucketId, bucket);
            }
            bucket.count++;
        }
        return new ArrayList<BucketInfo>(byId.values());
    }

    /** Whether a live thumbnail for the path is in the in-memory cache. */
    public static boolean hasThumbnail(String path) {
        Bitmap bitmap = THUMBNAILS.get(path);
        // A cached bitmap that was recycled elsewhere is evicted here, so callers regenerate it
        // instead of drawing a dead bitmap; getThumbnail does no such check.
        if (bitmap != null && bitmap.isRecycled()) {
            THUMBNAILS.remove(path);
            return false;
        }
        return bitmap != null;
    }

    /** The cached thumbnail for the path, or null. */
    public static Bitmap getThumbnail(String path) {
        return THUMBNAILS.get(path);
    }

    /** Formats milliseconds as "m:ss", rounded to the nearest second. */
    public static String formatDuration(long durationMs) {
        // Adding 500 before the integer division rounds half up, and negative durations become 0.
        // Example: 65499 ms gives 65 s, "1:05", while 65500 ms gives 66 s, "1:06".
        long seconds = Math.max(0, (durationMs + 500) / 1000);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Whether the file is an uploadable video type (mp4, 3gp or m4v), judged by extension. */
    public static boolean isSupportedVideo(String path) {
        if (path == null) {
            return false;
        }
        // Lowercased with a fixed locale so that "CLIP.MP4" matches under any default locale.
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".m4v");
    }

    /** Whether the full filter set can be offered; every supported device renders the filters. */
    public static boolean supportsFilters(Context context) {
        return true;
    }

    /**
     * Shows the bitmap in the view, turned by the attachment's rotate angle. isRotate is a rotate
     * tap: the angle first grows by 90 degrees (kept within 0-270).
     */
    public static void displayBitmap(ImageView imageView, Bitmap bitmap, View container,
            PicAttachment picAttachment, boolean isRotate) {
        PicAttachment.ImageStatus status = picAttachment.getImageStatus();
        if (isRotate) {
            // The angle is stored before the bitmap is checked, so a rotate tap is kept even when
            // nothing can be shown. Example: 270 becomes 0.
            status.setRotateAngle((status.getRotateAngle() + 90) % 360);
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The modulo folds stored angles that lie outside the range, so 450 turns by 90.
        int angle = status.getRotateAngle() % 360;
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // A new, turned bitmap is shown; the passed bitmap itself is left as it was.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(bitmap);
        container.invalidate();
    }

    /** Writes the bitmap to the path (creating its folder) at quality 90; true on success. */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is not checked; if the folder cannot be made, opening the stream
            // throws and the method returns false.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // try-with-resources closes the stream after compress, and a false from compress is
            // returned as is.
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Decodes the file sampled to fit within 2048x2048; null if it cannot be decoded. */
    public static Bitmap decodeBitmap(String path) {
        return ImageUtils.decodeFileBitmap(path, 2048, 2048, false, false);
    }

    /**
     * The file path behind a file:// or content:// uri (content via its _data column), a plain
     * absolute path as it is, or null when it cannot be resolved.
     */
    public static String getRealPath(Context context, String uri) {
        if (uri == null) {
            return null;
        }
        if (uri.startsWith("/")) {
            return uri;
        }
        Uri parsed = Uri.parse(uri);
        if ("file".equals(parsed.getScheme())) {
            return parsed.getPath();
        }
        if (!"content".equals(parsed.getScheme())) {
            return null;
        }
        // A RuntimeException from the provider, such as a refused query, becomes null, and an
        // empty or null cursor also gives null.
        try (Cursor cursor = context.getContentResolver().query(parsed, new String[] {"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /** A frame of the video as a mini thumbnail, kept in the thumbnail cache; null on failure. */
    public static Bitmap createVideoThumbnail(String path) {
        Bitmap bitmap;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            // a file whose metadata the retriever cannot read
            return null;
        }
        if (bitmap != null) {
            // Only successful thumbnails are cached, replacing any earlier one for the path, so a
            // failure is retried on the next call.
            THUMBNAILS.put(path, bitmap);
        }
        return bitmap;
    }

    /** Adds a recorded video to MediaStore and returns its new uri. */
    public static Uri saveVideoRecord(Context context, String path, Long duration) {
        File file = new File(path);
        String name = file.getName();
        // dot > 0 keeps a name that only starts with a dot whole as the title. Example: "clip.3gp"
        // gives the title "clip" and type video/3gpp; any other extension is recorded as
        // video/mp4.
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.MIME_TYPE,
                name.toLowerCase(Locale.US).endsWith(".3gp") ? "video/3gpp" : "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, file.length());
        // MediaStore's DATE_ADDED is in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The newest picture in MediaStore, center-cropped to width x height; null if there is none. */
    public static Bitmap createThumbnail(Context context, int width, int height) {
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, null, null, SORT_ORDER)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        Bitmap bitmap = ImageUtils.decodeFileBitmap(path, width, height, true, true);
        if (bitmap == null) {
            return null;
        }
        // extractThumbnail scales and centre-crops to exactly width x height. With
        // OPTIONS_RECYCLE_INPUT it also recycles the decoded bitmap, so only the returned one
        // stays usable.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** Loads a bucket's media, newest first: pictures, videos or both. */
    public static final class MediaLoader {
        /**
         * These flags choose which tables query reads; they are set once when the loader is made.
         */
        private final boolean images;
        private final boolean videos;

        MediaLoader(boolean images, boolean videos) {
            this.images = images;
            this.videos = videos;
        }

        /** The bucket's media; 4096 and 4097 mean every item this loader covers. */
        public List<MediaInfo> loadMedia(Context context, int bucketId) {
            // Both special ids drop the bucket filter whatever this loader covers, so a video-only
            // loader given 4096 still returns only videos.
            boolean all = bucketId == ALL_PICTURES_BUCKET_ID || bucketId == ALL_VIDEOS_BUCKET_ID;
            return query(context, all ? null : bucketId);
        }

        List<MediaInfo> query(Context context, Integer bucketId) {
            List<MediaInfo> media = new ArrayList<MediaInfo>();
            if (images) {
                queryInto(context, media, false, bucketId);
            }
            if (videos) {
                queryInto(context, media, true, bucketId);
            }
            if (images && videos) {
                // Each table's rows already come newest first, so only a merge of the two needs
                // sorting; the reversed comparator gives descending dateAdded.
                media.sort(Comparator.comparingLong((MediaInfo info) -> info.dateAdded).reversed());
            }
            return media;
        }

        private static void queryInto(Context context, List<MediaInfo> media, boolean video, Integer bucketId) {
            Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // A null bucket id means no selection, so the whole table is read.
            String selection = bucketId == null ? null : BUCKET_SELECTION;
            String[] args = bucketId == null ? null : new String[] {String.valueOf(bucketId)};
            try (Cursor cursor = context.getContentResolver().query(uri,
                    video ? VIDEO_PROJECTION : IMAGE_PROJECTION, selection, args, SORT_ORDER)) {
                // A null cursor, which a content resolver can return, adds nothing to the list.
                if (cursor == null) {
                    return;
                }
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // Rows without a file path are skipped, so the counts include only items that
                    // have a path.
                    if (path == null) {
                        continue;
                    }
                    MediaInfo info;
                    if (video) {
                        VideoInfo videoInfo = new VideoInfo();
                        videoInfo.duration = cursor.getLong(5);
                        info = videoInfo;
                    } else {
                        info = new ImageInfo();
                    }
                    info.path = path;
                    // uri is set to the same file path, not a content uri; ImageInfo.setUri can
                    // change it afterwards.
                    info.uri = path;
                    info.bucketId = cursor.getInt(2);
                    info.bucketName = cursor.getString(3);
                    info.dateAdded = cursor.getLong(4);
                    media.add(info);
                }
            }
        }
    }

    /** A picture or video of the album grid; path and uri are the file path. */
    public abstract static class MediaInfo {
        String path;
        String uri;
        /**
         * Left at their defaults by the query; they are set through setPosition and setSelected.
         */
        int position;
        boolean selected;
        int bucketId;
        String bucketName;
        long dateAdded;

        public String getPath() {
            return path;
        }

        public String getUri() {
            return uri;
        }

        /** 1 for a picture, 2 for a video. */
        public abstract int getType();

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /** A picture. */
    public static class ImageInfo extends MediaInfo {
        public void setUri(String uri) {
            this.uri = uri;
        }

        @Override
        public int getType() {
            return 1;
        }
    }

    /** A video with its duration. */
    public static class VideoInfo extends MediaInfo {
        /**
         * In milliseconds, read from MediaStore's duration column.
         */
        long duration;

        /** The video file's path (the same value as getPath). */
        public String getFilePath() {
            return path;
        }

        /** Duration in milliseconds. */
        public long getDuration() {
            return duration;
        }

        @Override
        public int getType() {
            return 2;
        }
    }

    /** An album: a folder, or the all-pictures (4096) or all-videos (4097) bucket. */
    public static class BucketInfo {
        private final int id;
        private final String name;
        private final String path;
        /**
         * The loader that produced this bucket; passing id to its loadMedia reloads the bucket's
         * items, and 4096 or 4097 load everything the loader covers.
         */
        private final MediaLoader loader;
        /**
         * Filled by the bucket builders after construction; in folderBuckets, count grows by one
         * per item.
         */
        String coverPath;
        int count;
        private int position;

        BucketInfo(int id, String name, String path, MediaLoader loader) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.loader = loader;
        }

        public int getBucketId() {
            return id;
        }

        /** Same as getBucketId. */
        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The folder path; null for the 4096 and 4097 buckets. */
        public String getPath() {
            return path;
        }

        /** The newest item's path. */
        public String getCoverPath() {
            return coverPath;
        }

        /** Same as getCoverPath. */
        public String getPreviewPath() {
            return coverPath;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public MediaLoader getLoader() {
            return loader;
        }
    }
}
