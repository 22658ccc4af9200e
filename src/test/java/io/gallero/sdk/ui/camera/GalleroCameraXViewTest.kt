/*
 * Robolectric tests of GalleroCameraXView and its helpers. withUseCases gives the view a fake
 * Camera and default ImageCapture and ImageAnalysis use cases, so the orientation tracker has
 * targets to turn. The tests map tracker degrees to target rotations, map view points to metering
 * points for each preview scale type, and check that container orientation locks stop and restart
 * the tracker's accelerometer listener.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Size
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import io.gallero.sdk.camera.CameraViewType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GalleroCameraXViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Before
    fun addAccelerometer() {
        // Without an accelerometer the tracker has nothing to register with, and the listener
        // counts below would be 0.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    private fun GalleroCameraXView.withUseCases() = apply {
        // A proxy that answers null to every method.
        camera = fake<Camera>()
        imageCapture = ImageCapture.Builder().build()
        imageAnalysis = ImageAnalysis.Builder().build()
    }

    @Test
    fun orientationTrackerTurnsTheUseCases() {
        val view = GalleroCameraXView(context).withUseCases()
        val tracker = view.orientationTracker

        // 100 degrees maps to ROTATION_270, and 180 to ROTATION_180.
        tracker.onOrientationChanged(100)
        assertEquals(Surface.ROTATION_270, view.imageCapture!!.targetRotation)
        assertEquals(Surface.ROTATION_270, view.imageAnalysis!!.targetRotation)
        tracker.onOrientationChanged(180)
        assertEquals(Surface.ROTATION_180, view.imageAnalysis!!.targetRotation)

        // The assert below shows that none of the next three calls changes the capture rotation:
        // 190 after 180, -1, and 270 once the camera is null.
        view.imageCapture!!.targetRotation = Surface.ROTATION_0
        tracker.onOrientationChanged(190)
        tracker.onOrientationChanged(-1)
        view.camera = null
        tracker.onOrientationChanged(270)
        assertEquals(Surface.ROTATION_0, view.imageCapture!!.targetRotation)
    }

    @Test
    fun meteringPointsFollowTheScaleType() {
        val display = ShadowDisplay.getDefaultDisplay()
        // Answers back-facing with sensor rotation 0; every other method returns null.
        val cameraInfo = fake<CameraInfo>(mapOf("getLensFacing" to CameraSelector.LENS_FACING_BACK, "getSensorRotationDegrees" to 0))
        // The portrait display turns the 640x480 preview to 480x640.
        val fill = PreviewViewMeteringPointFactory(display, cameraInfo, Size(640, 480), PreviewView.ScaleType.FILL_CENTER, 480, 800)
        // FILL_CENTER scales 480x640 by 1.25 to 600x800, cropping 60 on each side, so view x 0
        // maps to 60 / 600 = 0.1.
        val filled = fill.convertPoint(0f, 0f)
        assertEquals(0.1f, filled.x, 0.001f)
        assertEquals(0f, filled.y, 0.001f)

        val fit = PreviewViewMeteringPointFactory(display, cameraInfo, Size(640, 480), PreviewView.ScaleType.FIT_CENTER, 480, 800)
        // FIT_CENTER keeps 480x640 and leaves 80 above it, so (240, 80) maps to (0.5, 0).
        val fitted = fit.convertPoint(240f, 80f)
        assertEquals(0.5f, fitted.x, 0.001f)
        assertEquals(0f, fitted.y, 0.001f)

        val none = PreviewViewMeteringPointFactory(display, cameraInfo, null, PreviewView.ScaleType.FILL_CENTER, 480, 800)
        assertEquals(2f, none.convertPoint(10f, 10f).x)
    }

    @Test
    fun containerLocksReachTheTracker() {
        val container = shownContainer(CameraViewType.CameraX)
        val cameraXView = container.galleroCameraView as GalleroCameraXView
        cameraXView.withUseCases()
        // The unlocked tracker holds one accelerometer listener; locking to landscape removes it
        // and sets ROTATION_90, and unlocking adds it back.
        assertEquals(1, shadowOf(sensorManager).listeners.size)

        container.lockToLandscape(true)
        assertEquals(0, shadowOf(sensorManager).listeners.size)
        assertEquals(Surface.ROTATION_90, cameraXView.imageCapture!!.targetRotation)

        container.unlockOrientation()
        assertEquals(1, shadowOf(sensorManager).listeners.size)
    }
}
