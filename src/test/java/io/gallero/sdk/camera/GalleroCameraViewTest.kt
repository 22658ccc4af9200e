/*
 * Robolectric tests of the legacy camera view, built through a container of type CwacCamera. Setup
 * registers one shadow camera, records the open and state callbacks in events, resumes the view
 * and idles the main looper, so each test starts with an open, previewing camera. Each test then
 * drives the shadow camera directly (its autofocus or preview callback) and checks what the
 * container reports back.
 */
@file:Suppress("DEPRECATION")

package io.gallero.sdk.camera

import android.hardware.Camera
import io.gallero.sdk.ui.camera.GalleroCameraContainerView
import io.gallero.sdk.ui.camera.idleMainLooper
import io.gallero.sdk.ui.camera.shownContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class GalleroCameraViewTest {
    private lateinit var container: GalleroCameraContainerView
    private lateinit var legacyView: GalleroCameraView
    private val events = mutableListOf<String>()

    @Before
    fun openCamera() {
        // The picture test below expects 90 as the image orientation with the camera registered
        // this way.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        container = shownContainer(CameraViewType.CwacCamera)
        legacyView = container.galleroCameraView as GalleroCameraView
        container.setCameraOpenCallback { events += "opened" }
        container.addCameraStateCallback { events += "state $it" }
        legacyView.onResume()
        // Runs the work that onResume posts; without it the setup events and previewing state may
        // not be in place yet.
        idleMainLooper()
    }

    /**
     * Fails with a NullPointerException if the view has no camera open.
     */
    private val camera get() = legacyView.camera!!

    @Test
    fun onResumeOpensTheCameraAndOnPauseReleasesIt() {
        assertTrue(shadowOf(camera).isPreviewing)
        // Kept before onPause, since after release the view's camera can no longer be read from
        // it.
        val camera = camera
        legacyView.onPause()
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(listOf("state true", "opened", "state false"), events)
    }

    @Test
    fun pictureWithFocusWaitsForTheFocusCallback() {
        container.addPictureCallback(object : BasePictureCallback() {
            override fun onPictureTaken(image: ByteArray, imageOrientation: Int, isCapturedAutomatically: Boolean) {
                events += "picture $imageOrientation"
            }
        })
        // Drops the setup events so that only picture events are compared.
        events.clear()
        container.takePicture(true)
        idleMainLooper()
        // With focus requested, no picture may come until the autofocus callback fires.
        assertTrue(events.isEmpty())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        idleMainLooper()
        assertEquals(listOf("picture 90"), events)

        // Without focus the picture arrives without idling the looper.
        container.takePicture(false)
        assertEquals(listOf("picture 90", "picture 90"), events)
    }

    @Test
    fun previewFramesReachTheFrameHandlers() {
        var frameSize = ""
        container.addFrameHandler { _, width, height, _ -> frameSize = "${width}x$height" }
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        assertEquals("640x480", frameSize)
    }

    @Test
    fun flashSetsTheTorchMode() {
        container.useFlash(true)
        // Reads the parameters back from the shadow camera to see the flash mode that useFlash
        // applied.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
    }
}
