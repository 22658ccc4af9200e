/*
 * Listens to device orientation sensor readings, snaps each one to an angle from the view's list,
 * and pushes the matching Surface rotation to the view's image capture and analysis use cases.
 * Readings are ignored while the view has no camera, while orientation cannot be detected, or
 * while the device reports an unknown orientation. The last snapped angle is kept, so repeated
 * readings in the same sector cause no further updates.
 */
package io.gallero.sdk.ui.camera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;

public final class OrientationTracker extends OrientationEventListener {

    public final GalleroCameraXView cameraView;

    /**
     * Holds -1 until a rotation has been applied.
     */
    public int lastSnappedAngle = -1;

    public OrientationTracker(GalleroCameraXView cameraView, Context context) {
        // The listener stays disabled until enable() is called.
        super(context, SensorManager.SENSOR_DELAY_FASTEST);
        this.cameraView = cameraView;
        super.disable();
    }

    @Override
    public final void onOrientationChanged(int orientationAngle) {
        if (this.cameraView.camera == null) {
            return;
        }
        if (!canDetectOrientation()) {
            return;
        }
        // ORIENTATION_UNKNOWN is reported when the device lies flat, so the last rotation is kept.
        if (orientationAngle == ORIENTATION_UNKNOWN) {
            return;
        }

        // Snap to the first known angle within 45 degrees, falling back to 0.
        int snap = 0;
        // A reading of 100 against a listed 90 gives a diff of 10, so 90 is chosen. The list order
        // decides which angle wins.
        for (int angle : GalleroCameraXView.orientationAngles) {
            final int diff = Math.abs(orientationAngle - angle);
            if (diff < 45) {
                snap = angle;
                break;
            }
        }
        if (snap == this.lastSnappedAngle) return;
        int rotationConstant;
        // Device and display rotations run in opposite directions, so 90 maps to ROTATION_270 and
        // 270 maps to ROTATION_90.
        switch (snap) {
            case 90:
                rotationConstant = Surface.ROTATION_270;
                break;
            case 180:
                rotationConstant = Surface.ROTATION_180;
                break;
            case 270:
                rotationConstant = Surface.ROTATION_90;
                break;
            case 0:
            default:
                rotationConstant = Surface.ROTATION_0;
        }

        this.cameraView.logger.d("GalleroCameraXView", "Rotation changed: " + rotationConstant);

        ImageCapture capture = this.cameraView.imageCapture;
        if (capture != null) capture.setTargetRotation(rotationConstant);
        ImageAnalysis analysis = this.cameraView.imageAnalysis;
        if (analysis != null) analysis.setTargetRotation(rotationConstant);

        this.lastSnappedAngle = snap;
    }
}
