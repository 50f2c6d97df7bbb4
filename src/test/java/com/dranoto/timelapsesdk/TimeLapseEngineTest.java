/*
 * Drives TimeLapseEngine under Robolectric against a shadowed Camera and the RecorderShadow
 * recorder, checking preview sizing and focus mode, recorder settings, progress reporting, limit
 * handling, focus areas, output paths, orientation and rejected settings. Each test first calls
 * camera(), which hands the engine a configured camera and a listener that logs every callback
 * into two lists. preview() and record() then drive the engine, and the assertions read back the
 * camera parameters, the captured recorder and those lists.
 */
package com.dranoto.timelapsesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Registering RecorderShadow makes every MediaRecorder the engine builds land in
 * RecorderShadow.latest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class TimeLapseEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds callbacks in arrival order as "stopped N", "error msg" or "focused b", so a test can
     * compare a whole sequence at once.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each entry is the pair {recordingTime, timelapseTime} from one progress callback.
     */
    private final List<long[]> progress = new ArrayList<>();
    private final TimeLapseEngine engine = new TimeLapseEngine();

    private final TimeLapseEngine.TimeLapseInfoListener listener = new TimeLapseEngine.TimeLapseInfoListener() {
        @Override public void onProgressUpdate(long recordingTime, long timelapseTime) {
            progress.add(new long[] {recordingTime, timelapseTime});
        }
        @Override public void onRecordingStopped(int reason) { events.add("stopped " + reason); }
        @Override public void onError(String errorMsg) { events.add("error " + errorMsg); }
        @Override public void onAutoFocusCompleted(boolean success) { events.add("focused " + success); }
    };

    /** A camera that reports its sizes and modes through its parameters, as a device does. */
    private Camera camera(int maxFocusAreas, int maxMeteringAreas, String... focusModes) {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Camera.Parameters parses these keys into its supported video and preview sizes. The
        // preview list puts 1280 first, so picking 1920 later shows a choice by size and not by
        // position.
        parameters.set("video-size-values", "1920x1080,1280x720");
        parameters.set("preview-size-values", "1280x720,1920x1080");
        // The shadow parameters supply the focus modes and area counts that the engine queries.
        ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.setSupportedFocusModes(focusModes);
        shadowParameters.setMaxNumFocusAreas(maxFocusAreas);
        shadowParameters.setMaxNumMeteringAreas(maxMeteringAreas);
        camera.setParameters(parameters);
        // Calling camera() again replaces both the engine's camera and its listener.
        engine.setCamera(camera);
        engine.setTimeLapseInfoListener(listener);
        return camera;
    }

    private Camera camera() {
        return camera(1, 1, Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    private void preview(int width, int height) {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Layout gives the view its real width and height; without it the engine would see a 0x0
        // area.
        view.layout(0, 0, width, height);
        engine.setTextureView(view);
        engine.startPreview();
    }

    private RecorderShadow record() {
        engine.setOutputLocation(folder.getRoot().getPath());
        engine.startRecording();
        // This is the recorder built by the startRecording call just above.
        return RecorderShadow.latest;
    }

    @Test
    public void previewTakesTheSizeOfTheViewsAreaElseTheLargestAndStopReleasesTheCamera() {
        Camera camera = camera();
        preview(1280, 720);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        assertTrue(shadowOf(camera).isPreviewing());

        engine.stopPreview();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());

        // Robolectric keeps the parameters across Camera.open, so the mode set above is undone.
        camera = camera(1, 1, Camera.Parameters.FOCUS_MODE_AUTO);
        camera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // A view of 800x600 matches no listed size, so the largest, 1920 wide, is expected. With
        // only auto offered, auto focus is expected.
        preview(800, 600);
        parameters = camera.getParameters();
        assertEquals(1920, parameters.getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        engine.stopPreview();
        camera = camera();
        camera.getParameters().remove("video-size-values"); // a camera with no separate video sizes
        preview(1280, 720);
        // A camera with only preview sizes must still preview, with no error sent to the listener.
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void recordingStartsTheRecorderWithTheSettingsAndReportsProgressUntilEnded() throws Exception {
        Camera camera = camera();
        engine.setVideoSize(TimeLapseEngine.RESOLUTION_HD);
        engine.setVideoQuality(TimeLapseEngine.QUALITY_LOW);
        engine.setMaxFileSize(4096);
        engine.setMaxFileDuration(60);
        // An interval of 0.2 s gives a capture rate of 1/0.2 = 5 frames per second, as checked
        // below.
        engine.setTimelapseInterval(0.2f);
        RecorderShadow recorder = record();

        assertFalse(shadowOf(camera).isLocked());
        assertEquals(camera, recorder.getCamera());
        assertEquals(RecorderShadow.STATE_RECORDING, recorder.getState());
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(TimeLapseEngine.QUALITY_LOW, recorder.getVideoEncodingBitRate());
        // The size is given in megabytes: 4096 MB is 4096 * 1024 * 1024 bytes. That exceeds the
        // int range, hence the long arithmetic.
        assertEquals(4096L * 1024 * 1024, recorder.getMaxFileSize());
        // The duration is given in seconds: 60 s becomes 60000 ms.
        assertEquals(60000, recorder.getMaxDuration());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(5.0, recorder.captureRate, 0.001);
        File output = new File(recorder.getOutputPath());
        assertEquals(folder.getRoot(), output.getParentFile());
        assertTrue(output.getName().matches("Timelapse_\\d{8}_\\d{6}\\.mp4"));

        Thread.sleep(50); // progress times come from the wall clock, which the looper does not move
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, progress.size());
        for (long[] update : progress) {
            // Each frame captured 0.2 s apart plays for 1/30 s, so the clip time is the recording
            // time divided by 30 * 0.2 = 6. For example, 600 ms of recording gives 100 ms of clip.
            assertEquals((long) (update[0] / (30 * 0.2f)), update[1]);
        }
        // Thanks to the 50 ms sleep, the first update has at least 50 / 6 = 8 ms of clip time.
        assertTrue(progress.get(0)[1] > 0);

        engine.endRecording();
        assertEquals(RecorderShadow.STATE_INITIAL, recorder.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // No update arrives after endRecording, even with another second of looper time.
        assertEquals(4, progress.size());
        engine.resetMediaRecorder();
        assertEquals(RecorderShadow.STATE_RELEASED, recorder.getState());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aLimitReachedTellsTheEnginesReasonAndEndsTheRecording() {
        camera();
        RecorderShadow recorder = record();
        // An unknown info code must neither stop the recorder nor reach the listener.
        recorder.getInfoListener().onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, 0);
        assertEquals(RecorderShadow.STATE_RECORDING, recorder.getState());
        assertTrue(events.isEmpty());

        recorder.getInfoListener().onInfo(recorder.recorder,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(RecorderShadow.STATE_INITIAL, recorder.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Once a limit has stopped the recording, idling produces no progress updates.
        assertTrue(progress.isEmpty());

        recorder = record();
        recorder.getInfoListener().onInfo(recorder.recorder,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertEquals(RecorderShadow.STATE_INITIAL, recorder.getState());
        // The listener receives the engine's own reason constants, in the order the limits were
        // hit.
        assertEquals(List.of("stopped " + TimeLapseEngine.MAX_DURATION_REACHED,
                "stopped " + TimeLapseEngine.MAX_FILESIZE_REACHED), events);
    }

    @Test
    public void focusToSetsAreasAroundTheRotatedPointAndReportsTheCamerasAnswer() {
        Camera camera = camera();
        engine.focusTo(0.25f, 0.65f);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        // The expected box fits a centre of (y*2000-1000, 1000-x*2000) with 50 on each side, in
        // the camera's -1000..1000 area range. For (0.25, 0.65) the centre is (300, 500).
        assertEquals(new Rect(250, 450, 350, 550), parameters.getFocusAreas().get(0).rect);
        assertEquals(1000, parameters.getFocusAreas().get(0).weight);
        assertEquals(new Rect(250, 450, 350, 550), parameters.getMeteringAreas().get(0).rect);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(List.of("focused true"), events);

        engine.focusTo(0.01f, 0.99f);
        // Here the centre would be (980, 980), and a box around it would reach 1030. The expected
        // box is held at 900..1000, keeping its 100 width inside the range.
        assertEquals(new Rect(900, 900, 1000, 1000), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void focusAreasAreSetOnlyWhereTheCameraReportsThem() {
        // With zero focus areas only a metering area is expected. The centre point (0.5, 0.5) maps
        // to (0, 0), giving a box from -50 to 50.
        Camera camera = camera(0, 1, Camera.Parameters.FOCUS_MODE_AUTO);
        engine.focusTo(0.5f, 0.5f);
        assertNull(camera.getParameters().getFocusAreas());
        assertEquals(new Rect(-50, -50, 50, 50), camera.getParameters().getMeteringAreas().get(0).rect);

        camera = camera(1, 0, Camera.Parameters.FOCUS_MODE_AUTO);
        // This clears the metering areas left by the previous camera, so the null below reflects
        // only this call.
        camera.getParameters().remove("metering-areas");
        engine.focusTo(0.5f, 0.5f);
        assertNotNull(camera.getParameters().getFocusAreas());
        assertNull(camera.getParameters().getMeteringAreas());
    }

    @Test
    public void outputFilePathKeepsAPathWhoseFolderCanBeMadeElseFallsBackToTheDefaultName() throws Exception {
        camera();
        String path = folder.getRoot() + "/new/clip.mp4";
        engine.setOutputFilePath(path);
        assertEquals(path, engine.getOutputFilePath());
        // Setting the path creates its missing parent folder.
        assertTrue(new File(folder.getRoot(), "new").isDirectory());
        engine.startRecording();
        assertEquals(path, RecorderShadow.latest.getOutputPath());
        engine.endRecording();
        engine.resetMediaRecorder();

        File made = new File(folder.getRoot(), "made");
        engine.setOutputLocation(made.getPath());
        // A folder under a regular file cannot be made, so this location is refused and "made"
        // stays the location.
        engine.setOutputLocation(folder.newFile("plain") + "/sub");
        engine.setOutputFileName("mine");
        // A bare name with no folder is not kept; the path falls back to the location plus the
        // chosen name with ".mp4".
        engine.setOutputFilePath("bare.mp4");
        assertEquals(new File(made, "mine.mp4").getPath(), engine.getOutputFilePath());
        engine.setOutputFilePath(null);
        assertEquals(new File(made, "mine.mp4").getPath(), engine.getOutputFilePath());
        assertTrue(made.isDirectory());
        engine.startRecording();
        assertEquals(new File(made, "mine.mp4").getPath(), RecorderShadow.latest.getOutputPath());
    }

    @Test
    public void aFailedPreviewReachesOnError() {
        Camera camera = camera();
        camera.getParameters().remove("video-size-values");
        camera.getParameters().remove("preview-size-values"); // a camera that lists no sizes
        preview(1280, 720);
        // A camera listing no sizes produces exactly one error, carrying a non-empty message, and
        // no preview.
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("error ") && events.get(0).length() > "error ".length());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    @Test
    public void orientationHintFollowsTheCameraFacing() {
        camera();
        engine.setRotation(Surface.ROTATION_0);
        // Expected hints for the back camera: ROTATION_0 gives 90, ROTATION_90 gives 0 and
        // ROTATION_270 gives 180.
        assertEquals(90, record().orientationHint);
        engine.endRecording();
        // Ending and resetting before the next record() means a fresh recorder is built, so latest
        // shows the new hint.
        engine.resetMediaRecorder();
        engine.setRotation(Surface.ROTATION_90); // landscape: the back camera needs no turn
        assertEquals(0, record().orientationHint);
        engine.endRecording();
        engine.resetMediaRecorder();
        engine.setRotation(Surface.ROTATION_270);
        assertEquals(180, record().orientationHint);
        engine.endRecording();
        engine.resetMediaRecorder();
        engine.setRotation(Surface.ROTATION_0);

        engine.setCameraID(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // At the same ROTATION_0, the front camera expects 270 where the back camera expected 90.
        assertEquals(270, record().orientationHint);
    }

    @Test
    public void refusedSettingsKeepTheCurrentValues() {
        camera();
        engine.setVideoSize(TimeLapseEngine.RESOLUTION_HD);
        // 7 is not an accepted size, so the HD setting above must survive. The same applies to the
        // quality of 0, the file size of 0 and the duration of -1 below.
        engine.setVideoSize(7);
        engine.setVideoQuality(TimeLapseEngine.QUALITY_MEDIUM);
        engine.setVideoQuality(0);
        engine.setMaxFileSize(5);
        engine.setMaxFileSize(0);
        engine.setMaxFileDuration(10);
        engine.setMaxFileDuration(-1);
        RecorderShadow recorder = record();
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(TimeLapseEngine.QUALITY_MEDIUM, recorder.getVideoEncodingBitRate());
        assertEquals(5L * 1024 * 1024, recorder.getMaxFileSize());
        assertEquals(10000, recorder.getMaxDuration());
    }
}
