/*
 * Captures, for Robolectric tests, the shadow of the last MediaRecorder built and the orientation
 * hint and capture rate that reach the recorder as "name=value" strings. Tests read these back
 * through the static field once the engine has configured and started recording.
 */
package com.dranoto.timelapsesdk;

import android.content.Context;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test shadow: keeps the last MediaRecorder built, and the orientation hint and capture rate,
 * which MediaRecorder hands to its native setParameter and ShadowMediaRecorder drops.
 */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    /**
     * Overwritten by every MediaRecorder construction, so it points at the recorder built by the
     * most recent startRecording.
     */
    static RecorderShadow latest;

    @RealObject MediaRecorder recorder;
    /**
     * Starts at -1 so a test can tell a hint that never arrived from a real hint of 0 degrees.
     */
    int orientationHint = -1;
    double captureRate;

    @Implementation
    protected void __constructor__(Context context) {
        latest = this;
        // Runs MediaRecorder's own constructor on the real object; without it the recorder the
        // engine holds would be left unbuilt.
        Shadow.invokeConstructor(MediaRecorder.class, recorder, ClassParameter.from(Context.class, context));
    }

    @Implementation
    protected void setParameter(String nameValuePair) {
        // For example "time-lapse-fps=5.0" splits into the name and "5.0", giving a capture rate
        // of 5.0; any other name is ignored.
        String[] pair = nameValuePair.split("=");
        if (pair[0].equals("video-param-rotation-angle-degrees")) {
            orientationHint = Integer.parseInt(pair[1]);
        } else if (pair[0].equals("time-lapse-fps")) {
            captureRate = Double.parseDouble(pair[1]);
        }
    }
}
