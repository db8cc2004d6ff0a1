/*
 * Owns one CameraDevice for video and the session made by createSession. Each start builds a fresh
 * MediaRecorder on the unlocked camera and writes a new part file. stop finishes that file, gives
 * the camera back to the app and drops a part the recorder could not finish. generate reads every
 * part with mp4parser and appends their video tracks, and their audio tracks, into the session's
 * MP4.
 */
package com.sina.weibo.photoalbum.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sina.weibo.photoalbum.camera.capture.CaptureCallback;
import com.sina.weibo.photoalbum.camera.capture.CaptureType;
import com.sina.weibo.photoalbum.camera.capture.FlashMode;
import com.sina.weibo.utils.Logger;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The video mode's camera: its preview, flash (torch) and focus, the recording of each part of
 * the session through MediaRecorder, and the joining of the parts into one MP4.
 */
@SuppressWarnings("deprecation")
public class VideoRecorder {

    private static final String TAG = "VideoRecorder";

    private static final int MAX_VIDEO_WIDTH = 640;

    final CameraDevice device;

    private CaptureCallback captureCallback;

    /** Kilobits per second. */
    private int videoBitrate = 1024;

    private VideoSession session;

    private MediaRecorder mediaRecorder;

    /**
     * The part the current mediaRecorder writes to. It is set and cleared together with
     * mediaRecorder.
     */
    private VideoPart recordingPart;

    public VideoRecorder(CameraActivity activity) {
        this.device = new CameraDevice(activity, true);
    }

    public void setCaptureCallback(CaptureCallback captureCallback) {
        this.captureCallback = captureCallback;
    }

    /** In kilobits per second. */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.device.setSurfaceHolder(holder);
    }

    /**
     * A session whose parts go into cacheDir and whose joined video is outputDir/name.mp4; null
     * when either folder cannot be made.
     */
    public VideoSession createSession(String name, String cacheDir, String outputDir) {
        File cache = new File(cacheDir);
        File output = new File(outputDir);
        // && binds tighter than ||, so this fails only when a folder could neither be made nor
        // already exists.
        if (!cache.mkdirs() && !cache.isDirectory() || !output.mkdirs() && !output.isDirectory()) {
            return null;
        }
        this.session = new VideoSession(name, cache, new File(output, name + ".mp4").getAbsolutePath());
        return this.session;
    }

    public void startPreview() {
        this.device.startPreview();
    }

    /** Ends a recording under way and lets the camera go. */
    public void stopPreview() {
        stop();
        this.device.close();
    }

    public void release() {
        stop();
        this.device.release();
    }

    public void setCaptureType(CaptureType type) {
        this.device.setCaptureType(type);
    }

    public void setFlashMode(FlashMode mode) {
        this.device.setFlashMode(mode);
    }

    public void focus(MotionEvent event, int focusViewWidth, int surfaceWidth, int surfaceHeight) {
        this.device.focus(event, focusViewWidth, surfaceWidth, surfaceHeight);
    }

    /** Starts recording a new part of the session into its cache folder. */
    public void start() {
        if (this.mediaRecorder != null || this.session == null
                || this.captureCallback != null && !this.captureCallback.canRecord()) {
            return;
        }
        // Opens the camera with its preview if it is not open yet, then checks that a camera is
        // there, since recording needs one.
        this.device.startPreview();
        Camera camera = this.device.camera;
        if (camera == null) {
            return;
        }
        // The part joins the session before recording starts, which is why a failure below removes
        // it again, together with its file.
        VideoPart part = this.session.newPart();
        MediaRecorder recorder = new MediaRecorder();
        try {
            // Unlocked so that MediaRecorder can use the camera. The camera is locked again when
            // recording fails or ends.
            camera.unlock();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources first, then output format, then size, rate,
            // bitrate and encoders, then the output file and preview, and finally prepare and
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            // Supported video sizes are null when the camera records at its preview sizes, so the
            // preview sizes are used instead.
            Camera.Size size = CameraDevice.largest43(sizes != null ? sizes : parameters.getSupportedPreviewSizes(),
                    MAX_VIDEO_WIDTH);
            if (size != null) {
                recorder.setVideoSize(size.width, size.height);
            }
            recorder.setVideoFrameRate(30);
            // The field is in kilobits, and the recorder wants bits per second: the default 1024
            // gives 1,024,000.
            recorder.setVideoEncodingBitRate(this.videoBitrate * 1000);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Tags the MP4 with the turn the device reports for device orientation 0.
            recorder.setOrientationHint(this.device.getPictureOrientation(0));
            recorder.setOutputFile(part.file.getAbsolutePath());
            recorder.setPreviewDisplay(this.device.getSurfaceHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "cannot record: " + e.getMessage());
            recorder.release();
            camera.lock();
            this.session.removePart(part, true);
            return;
        }
        part.start();
        this.mediaRecorder = recorder;
        this.recordingPart = part;
        if (this.captureCallback != null) {
            this.captureCallback.notifyVideoHasStarted();
        }
    }

    /** Ends the part being recorded; a part the recorder could not finish is dropped. */
    public void stop() {
        MediaRecorder recorder = this.mediaRecorder;
        if (recorder == null) {
            return;
        }
        // Both fields are cleared first. stopPreview and release also call stop, so they return at
        // once when nothing is recording.
        this.mediaRecorder = null;
        VideoPart part = this.recordingPart;
        this.recordingPart = null;
        part.stop();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // too short to hold a frame
            Logger.error(TAG, "part not recorded: " + e.getMessage());
            this.session.removePart(part, true);
        }
        // The recorder is released whether or not stop succeeded. The camera is locked back for
        // the app only when the device still has one.
        recorder.release();
        if (this.device.camera != null) {
            this.device.camera.lock();
        }
        if (this.captureCallback != null) {
            this.captureCallback.notifyCaptureFinished();
        }
    }

    /** Joins the session's parts, in order, into the MP4 at its path: 0 on success, -1 on failure. */
    public int generate() {
        VideoSession session = this.session;
        if (session == null || session.getParts().isEmpty()) {
            return -1;
        }
        List<Track> opened = new ArrayList<Track>();
        List<Track> videoTracks = new ArrayList<Track>();
        List<Track> audioTracks = new ArrayList<Track>();
        try {
            // Iterates a copy of the live list, and the parts' order is the order they are joined
            // in.
            for (VideoPart part : new ArrayList<VideoPart>(session.getParts())) {
                Movie movie = MovieCreator.build(part.file.getAbsolutePath());
                for (Track track : movie.getTracks()) {
                    opened.add(track);
                    // These are ISO media handler types: vide for video and soun for sound. Other
                    // tracks are opened but left out of the join.
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            // Without a video track there is nothing to join, and the finally block still closes
            // what was opened.
            if (videoTracks.isEmpty()) {
                return -1;
            }
            Movie joined = new Movie();
            // AppendTrack plays the given tracks one after another, so parts of 4 s, 5 s and 6 s
            // give one 15 s track.
            joined.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            if (!audioTracks.isEmpty()) {
                joined.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            Container container = new DefaultMp4Builder().build(joined);
            try (FileOutputStream out = new FileOutputStream(session.getPath())) {
                container.writeContainer(out.getChannel());
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "cannot join the parts: " + e);
            // Deletes a partly written output, so a failed join leaves no file at the path.
            new File(session.getPath()).delete();
            return -1;
        } finally {
            // Runs on every return, including success after the output is written, so every opened
            // track is closed.
            for (Track track : opened) {
                try {
                    track.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
