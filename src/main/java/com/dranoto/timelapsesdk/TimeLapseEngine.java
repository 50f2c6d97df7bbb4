/*
 * Runs a time-lapse capture on an Android camera. The caller hands in a Camera, a TextureView, the
 * display rotation and the camera id, then calls startPreview to pick a preview size and start the
 * preview. startRecording then builds a MediaRecorder that captures frames at 1/timelapseInterval
 * per second and plays them back at VIDEO_FRAME_RATE. While it records, a Handler runnable reports
 * progress every 250 ms until endRecording removes it, and onInfo turns the recorder's size or
 * duration limits into a stop reason and ends the recording. The size, quality, limit and output
 * setters only change fields that initMediaRecorder reads, so they take effect at the next
 * startRecording.
 */
package com.dranoto.timelapsesdk;

import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeLapseEngine implements MediaRecorder.OnInfoListener, Camera.AutoFocusCallback{
    private static String TAG = "com.dranoto.timelapse.TimeLapseEngine";
    /**
     * Maps display rotation to the recording orientation hint in degrees for the front camera.
     * BACK_CAMERA_ORIENTATIONS holds the back camera values.
     */
    private static final SparseIntArray FRONT_CAMERA_ORIENTATIONS = new SparseIntArray();
    static {
        // Keys are Surface.ROTATION_* values. For example, a display at ROTATION_0 gives a hint of
        // 270 for the front camera and 90 for the back camera.
        FRONT_CAMERA_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        FRONT_CAMERA_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        FRONT_CAMERA_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        FRONT_CAMERA_ORIENTATIONS.append(Surface.ROTATION_270, 0);

    }
    private static final SparseIntArray BACK_CAMERA_ORIENTATIONS = new SparseIntArray();
    static {
        BACK_CAMERA_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        BACK_CAMERA_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        BACK_CAMERA_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        BACK_CAMERA_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    /**
     * FOCUS_SIZE is half the side of the square focus area in camera area coordinates, which run
     * from -1000 to 1000. With the centre clamped to ±950, the square reaches at most 950 + 50 =
     * 1000.
     */
    private final int FOCUS_SIZE = 50;
    private final int FOCUS_MIN = -950;
    private final int FOCUS_MAX = 950;
    private final int FOCUS_WEIGHT = 1000;
    /**
     * SIZE_MB turns the megabyte count in maxOutputSize into bytes for setMaxFileSize.
     */
    private final int SIZE_MB = 1024 * 1024;
    /**
     * Bits per second passed to setVideoEncodingBitRate, so QUALITY_HIGH is 20 Mbit/s.
     */
    public static final int QUALITY_LOW = 8000000;
    public static final int QUALITY_MEDIUM = 10000000;
    public static final int QUALITY_HIGH = 20000000;
    public static final int RESOLUTION_HD = 0;
    public static final int RESOLUTION_FHD = 1;
    /**
     * Reason codes passed to onRecordingStopped. They are this class's own values, not
     * MediaRecorder's info codes.
     */
    public static final int MAX_DURATION_REACHED = 1;
    public static final int MAX_FILESIZE_REACHED = 0;

    private TimeLapseInfoListener timeLapseInfoListener;
    private Camera camera;
    private TextureView textureView;
    private MediaRecorder mediaRecorder;
    /**
     * Seconds between captured frames. The default 0.5 gives a capture rate of 2 frames per
     * second.
     */
    private float timelapseInterval = 0.5f;
    private int videoQuality = QUALITY_HIGH;
    private int VIDEO_FRAME_RATE = 30;
    /**
     * Read only by focusTo to choose how tap coordinates are rotated; no method in this class
     * assigns it.
     */
    private int orientation = 90;
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    /**
     * Default output directory. getOutputFile creates it with mkdirs when a recording starts.
     */
    private File outFileLocation = new File(Environment.getExternalStorageDirectory() + "/DCIM/Timelapse");
    private File outputFile;
    private String userFileName;
    private String userFilePath;
    /**
     * Zero means no limit. The setters accept only positive values, so once a limit is set it
     * cannot be returned to zero.
     */
    private int maxOutputSize = 0;//no limit
    private int maxDuration = 0;//no limit
    /**
     * The Handler is bound to the looper of the thread that constructs the engine, and the
     * progress runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private long startTime;
    private int rotation;
    private int cameraID;

    /**
     * The order of steps is required. The camera is unlocked before setCamera so the recorder can
     * take it over, source and format are set before encoder and output settings, and prepare
     * comes before start. When camera is null, only an empty recorder is created. Any exception is
     * passed to onError.
     */
    private void initMediaRecorder(){
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnInfoListener(this);

            if(camera != null){
                camera.unlock();
                mediaRecorder.setCamera(camera);

                // The path is chosen afresh on each recording, so default names get a new
                // timestamp every time.
                String outPath = getOutputFile().getAbsolutePath();
                Log.i(TAG, "::initMediaRecorder: outPath = " + outPath);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoEncodingBitRate(videoQuality);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setOutputFile(outPath);
                // Casting to long before multiplying avoids int overflow. For example, 50 becomes
                // 52428800 bytes, and 0 stays 0, which MediaRecorder treats as no limit.
                mediaRecorder.setMaxFileSize((long) maxOutputSize * SIZE_MB);
                // maxDuration is in seconds and MediaRecorder expects milliseconds.
                mediaRecorder.setMaxDuration(maxDuration * 1000);
                mediaRecorder.setVideoSize(videoWidth, videoHeight);
                mediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
                Log.i(TAG, "::initMediaRecorder: timelapseInterval = " + timelapseInterval);
                // With interval 0.5 the capture rate is 2.0 fps, and at 30 fps playback the video
                // runs 15 times faster than real time.
                mediaRecorder.setCaptureRate(1/timelapseInterval);
                Log.i(TAG, "::initMediaRecorder: rotation = " + rotation);
                // This local shadows the orientation field. For example, ROTATION_90 gives a hint
                // of 0 for the back camera and 180 for the front camera. SparseIntArray.get
                // returns 0 for a key it does not hold.
                int orientation = BACK_CAMERA_ORIENTATIONS.get(rotation);
                if(cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT){
                    orientation = FRONT_CAMERA_ORIENTATIONS.get(rotation);
                }
                mediaRecorder.setOrientationHint(orientation);

                try {
                    mediaRecorder.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaRecorder.start();
                // startTime is the zero point for progress, and the first update arrives 250 ms
                // later.
                startTime = System.currentTimeMillis();
                handler.postDelayed(runnable, 250);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            if(timeLapseInfoListener != null){
                timeLapseInfoListener.onError(ex.getMessage());
            }
        }
    }

    /**
     * Converts elapsed wall time into playback time: each real second yields 1/interval frames,
     * played at VIDEO_FRAME_RATE. For example, 60000 ms at interval 0.5 gives 60000 / (30 × 0.5) =
     * 4000 ms of video, which is 120 frames at 30 fps. The runnable reposts itself, so it runs
     * until endRecording removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long recordingTime = System.currentTimeMillis()  - startTime;
            float timelapseTime = recordingTime/(VIDEO_FRAME_RATE * timelapseInterval);
            Log.i(TAG, "::onProgressUpdate: " + recordingTime +"," +timelapseTime);
            if(timeLapseInfoListener != null){
                timeLapseInfoListener.onProgressUpdate(recordingTime, (long) timelapseTime);
            }
            handler.postDelayed(runnable, 250);
        }
    };

    /**
     * Two recordings started within the same second get the same default name.
     */
    private String getDefaultFileName(){
        if(userFileName == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String name = sdf.format(new Date(System.currentTimeMillis()));
            Log.i(TAG, "::getFileName: name = " + name);
            return "Timelapse_" + name;
        } else{
            return userFileName;
        }
    }

    private File getOutputFile(){
        // A valid path given to setOutputFilePath is used as is; otherwise a new file name is
        // built on every recording. The default form is Timelapse_yyyyMMdd_HHmmss.mp4.
        outputFile = userFilePath != null ? new File(userFilePath)
                : new File(outFileLocation, getDefaultFileName() + ".mp4");
        // The default directory is created even when userFilePath is used.
        outFileLocation.mkdirs();
        return outputFile;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The listener hears the reason before endRecording stops the recorder. Other info codes
        // are ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.i(TAG, "::onInfo: MAX_DURATION_REACHED");
            if(timeLapseInfoListener != null){
                timeLapseInfoListener.onRecordingStopped(MAX_DURATION_REACHED);
            }
            endRecording();
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Log.i(TAG,  "::onInfo: MAX_FILESIZE_REACHED");
            if(timeLapseInfoListener != null){
                timeLapseInfoListener.onRecordingStopped(MAX_FILESIZE_REACHED);
            }
            endRecording();
        }
    }

    /**
     * Keeps a focus centre within ±950 and rounds it to the nearest integer. For example, 980
     * becomes 950 and 12.6 becomes 13.
     */
    private int clamp(float x) {
        if (x <= FOCUS_MIN){
            return FOCUS_MIN;
        }
        if (x >= FOCUS_MAX){
            return FOCUS_MAX;
        }
        return Math.round(x);
    }

    /**
     * Set the TextureView to display preview.
     * @param textureView
     */
    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    /**
     * Set the camera object to be used.
     * @param camera
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Return the absolute path of the output file.
     * @return String output file path.
     */
    public String getOutputFilePath() {
        return outputFile.getAbsolutePath();
    }

    /**
     * Return the video width
     * @return int video width
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Return the video height
     * @return int video  height
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Set the timelapse interval.
     * @param timelapseInterval
     */
    public void setTimelapseInterval(float timelapseInterval) {
        this.timelapseInterval = timelapseInterval;
    }

    /**
     * Only RESOLUTION_HD and RESOLUTION_FHD change the size. Any other value is logged and leaves
     * the previous size in place.
     */
    public void setVideoSize(int resolution){
        Log.i(TAG, "::setVideoSize: resolution = " + resolution);
        if(resolution == RESOLUTION_HD){
            videoWidth = 1280;
            videoHeight = 720;
        } else if(resolution == RESOLUTION_FHD){
            videoWidth = 1920;
            videoHeight = 1080;
        } else{
            Log.i(TAG, "::setVideoSize: INVALID");
        }
    }

    public void setMaxFileSize(int maxFileSize){
        Log.i(TAG, "::setMaxFileSize: size = " + maxFileSize);
        // A non-positive value keeps the previous limit.
        if(maxFileSize > 0) {
            this.maxOutputSize = maxFileSize;
        }
    }

    public void setMaxFileDuration(int maxFileDuration){
        Log.i(TAG, "::setMaxFileDuration: duration = " + maxFileDuration);
        if(maxFileDuration > 0) {
            this.maxDuration = maxFileDuration;
        }
    }

    /**
     * Any positive bit rate is accepted, not only the three QUALITY constants.
     */
    public void setVideoQuality(int quality){
        Log.i(TAG, "::setVideoQuality: quality = " + quality);
        if(quality > 0) {
            this.videoQuality = quality;
        }
    }

    /**
     * An existing directory is used as it is. A missing one is created first, and if mkdirs fails
     * the previous location is kept.
     */
    public void setOutputLocation(String location){
        Log.i(TAG, "::setOutputLocation: location = " + location);
        if(location == null){
            return;
        }
        File outLocation = new File(location);
        if(!outLocation.exists()){
            boolean  created = outLocation.mkdirs();
            if(created) {
                this.outFileLocation = outLocation;
            } else{
                Log.i(TAG, "::setOutputLocation: INVALID LOCATION");
            }
        } else{
            this.outFileLocation = outLocation;
        }
    }

    public void setOutputFileName(String name){
        Log.i(TAG, "::setOutputFileName: name = " + name);
        if(name != null){
            this.userFileName = name;
        }
    }

    /**
     * A path counts as valid only when it has a parent directory that exists or can be created, so
     * a bare file name falls back to the default. An invalid or null path sets outputFile to a
     * default name and clears userFilePath.
     */
    public void setOutputFilePath(String path){
        Log.i(TAG, "::setOutputFilePath: path = " + path);
        boolean isValidPath = false;
        if(path != null){
            this.outputFile = new File(path);
            if(outputFile.getParentFile() != null) {
                outputFile.getParentFile().mkdirs();
                if(outputFile.getParentFile().exists()){
                    isValidPath = true;
                }
            }
        }
        if(!isValidPath){
            Log.i(TAG, "::setOutputFilePath: INVALID or null path");
            this.outputFile = new File(outFileLocation, getDefaultFileName() + ".mp4");
            outFileLocation.mkdirs();
        }
        // A null userFilePath makes getOutputFile build a default name at the next recording.
        this.userFilePath = isValidPath ? path : null;
    }

    public void startPreview(){
        try {
            // Both the camera and the view must be set first; otherwise the call does nothing.
            if(camera != null && textureView != null){
                Camera.Parameters parameters  = camera.getParameters();
                if(parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
                // Null when the camera has no separate video sizes; video then uses the preview
                // sizes.
                if(videoSizes == null){
                    videoSizes = parameters.getSupportedPreviewSizes();
                }
                // Keeps the largest area seen, and on equal areas keeps the earlier size.
                Camera.Size videoSize =  videoSizes.get(0);
                for(Camera.Size size : videoSizes){
                    Log.i(TAG, "::startPreview: videoSize = " + size.width + " X " + size.height);
                    if(size.width * size.height > videoSize.width * videoSize.height){
                        videoSize = size;
                    }
                }
                //take max one
                Log.i(TAG, "::startPreview: videoSize max = " + videoSize.width + " X " + videoSize.height);
                int w = textureView.getWidth();
                int h = textureView.getHeight();
                Log.i(TAG, "::startPreview: w,h = " + w + "," + h);
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                //take the one matching the view's area, else the max one
                Camera.Size previewSize =  previewSizes.get(0);
                // Only the area is compared, so a 1080x1920 view matches a 1920x1080 size. An
                // exact match ends the loop at once; otherwise the largest size seen so far is
                // kept.
                for(Camera.Size size : previewSizes){
                    Log.i(TAG, "::startPreview: previewSizes = " + size.width + " X " + size.height);
                    if(size.width * size.height == w * h){
                        previewSize = size;
                        break;
                    }
                    if(size.width * size.height > previewSize.width * previewSize.height){
                        previewSize = size;
                    }
                }
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                Log.i(TAG, "::startPreview: previewSize = " + previewSize.width + " X " + previewSize.height);
                // The parameters are applied before the preview surface is attached and the
                // preview started.
                camera.setParameters(parameters);

                camera.setPreviewTexture(textureView.getSurfaceTexture());
                camera.startPreview();
            }
        }catch(Exception e){
            e.printStackTrace();
            if(timeLapseInfoListener != null){
                timeLapseInfoListener.onError(e.getMessage());
            }
        }
    }

    /**
     * x and y are expected in the 0 to 1 range and are mapped to -1000..1000; for example, 0.75
     * becomes 500. With orientation 90 the point (x, y) becomes (y, -x), so a tap at (0.75, 0.25)
     * maps to (500, -500) and then to (-500, -500). With orientation 180 both coordinates are
     * negated.
     */
    public void focusTo(float x, float y){
        try{
            if(camera != null){
                Log.i(TAG, "::focusTo:" + x + "," + y);
                x =  x * 2000 - 1000;
                y =  y * 2000 - 1000;
                int focusX = clamp(x);
                int focusY = clamp(y);
                if(orientation == 90 ){
                    focusX = -focusX;
                    int t = focusX;
                    focusX = focusY;
                    focusY = t;
                } else if(orientation == 180){
                    focusX = -focusX;
                    focusY = -focusY;
                }
                Log.i(TAG, "::focus: focus X,Y = " + focusX + "," + focusY);
                Rect rect  = new Rect(focusX - FOCUS_SIZE, focusY - FOCUS_SIZE,
                        focusX + FOCUS_SIZE, focusY + FOCUS_SIZE);

                // Any running focus scan is cancelled before the mode is switched to auto, so that
                // the autoFocus call below runs one scan.
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                Log.i(TAG, "::focusTo FOCUS_MODE_AUTO = " +
                        parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO));
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // Focus and metering areas are set only when the device reports at least one
                // supported area.
                boolean focusSupported = parameters.getMaxNumFocusAreas() > 0;
                Log.i(TAG, "::focusTo focusSupported = " + focusSupported);
                if(focusSupported) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    focusAreas.add(new Camera.Area(rect, FOCUS_WEIGHT));
                    parameters.setFocusAreas(focusAreas);
                }
                boolean meteringSupported = parameters.getMaxNumMeteringAreas() > 0;
                Log.i(TAG, "::focusTo meteringSupported = " + meteringSupported);
                if(meteringSupported) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(rect, FOCUS_WEIGHT));
                    parameters.setMeteringAreas(meteringAreas);
                }

                camera.setParameters(parameters);
                // The result comes back through onAutoFocus. Camera RuntimeExceptions in this
                // method are only logged.
                camera.autoFocus(this);
            }
        }catch (RuntimeException ex){
            Log.i(TAG, "::focusTo RuntimeException = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Progress callbacks are removed first, so no update follows the stop. Failures from stop are
     * caught and logged. The recorder is not released here; resetMediaRecorder does that.
     */
    public void endRecording(){
        handler.removeCallbacks(runnable);
        try {
            mediaRecorder.stop();
        }catch(IllegalStateException ex){
            ex.printStackTrace();
            Log.e(TAG, "::endRecording error = " + ex.getMessage());
        }catch(RuntimeException ex){
            ex.printStackTrace();
            Log.e(TAG, "::endRecording error = " + ex.getMessage());
        }
    }

    /**
     * Needs a recorder created by startRecording. The field is null afterwards.
     */
    public void resetMediaRecorder(){
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
    }

    public void startRecording(){
        initMediaRecorder();
    }


    /**
     * Takes a Surface.ROTATION_* value, which is read at the next startRecording.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * The camera is released and cleared, so a new Camera must be set before the next startPreview
     * or startRecording.
     */
    public void stopPreview(){
        if(camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setTimeLapseInfoListener(TimeLapseInfoListener timeLapseInfoListener) {
        this.timeLapseInfoListener = timeLapseInfoListener;
    }
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.i(TAG, "::onAutoFocus: success = " + success);
        if(timeLapseInfoListener != null){
            timeLapseInfoListener.onAutoFocusCompleted(success);
        }
    }

    /**
     * Compared with CAMERA_FACING_FRONT to choose the front orientation table.
     */
    public void setCameraID(int cameraID) {
        this.cameraID = cameraID;
    }

    /**
     * Callbacks from the engine. onProgressUpdate gives the recording time and the playback time,
     * both in milliseconds.
     */
    public interface TimeLapseInfoListener{
        public void onProgressUpdate(long recordingTime, long timelapseTime);
        public void onRecordingStopped(int reason);
        public void onError(String errorMsg);
        public void onAutoFocusCompleted(boolean success);
    }
}
