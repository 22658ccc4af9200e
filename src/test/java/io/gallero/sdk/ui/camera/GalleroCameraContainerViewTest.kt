/*
 * Robolectric tests of GalleroCameraContainerView, each built through shownContainer for a chosen
 * camera type. They cover swapping the camera view while keeping the other children, the order of
 * the take, capture and picture callbacks for the mock camera, mock frame sizes and their end when
 * the preview stops, the checks and clamping of the zoom range, and a lifecycle owner that opens
 * and releases the legacy camera. The owner stays with the container when the camera view is
 * recreated.
 */
package io.gallero.sdk.ui.camera

import android.graphics.BitmapFactory
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.mock.GalleroMockCameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class GalleroCameraContainerViewTest {

    @Test
    fun recreatingSwapsOnlyTheCameraView() {
        val container = shownContainer(CameraViewType.Mock)
        assertTrue(container.getChildAt(0) is GalleroMockCameraView)
        val overlay = FinderOverlayView(container.context, null)
        container.addView(overlay)

        // Replaces the camera view at index 0; the overlay added after it must stay at index 1.
        container.recreateCameraView(CameraViewType.CwacCamera)

        assertEquals(2, container.childCount)
        assertTrue(container.getChildAt(0) is GalleroCameraView)
        assertSame(container.galleroCameraView, container.getChildAt(0))
        assertSame(overlay, container.getChildAt(1))
    }

    @Test
    fun mockPictureWithFocusComesAfterTheTakeAndCaptureCallbacks() {
        val container = shownContainer(CameraViewType.Mock)
        val events = mutableListOf<String>()
        container.setCameraOpenCallback { events += "opened" }
        // The mock opened on attach, before the open callback was set, so restarting the preview
        // is what makes it report "opened".
        container.stopPreview()
        container.startPreview()
        idleMainLooper()
        container.addTakePictureCallback { events += "take" }
        container.setCaptureCallback { events += "capture" }
        var picture: ByteArray? = null
        container.addPictureCallback(object : BasePictureCallback() {
            override fun onPictureTaken(image: ByteArray, imageOrientation: Int, isCapturedAutomatically: Boolean) {
                events += "picture $isCapturedAutomatically"
                picture = image
            }
        })

        // The mock answers focus by posting completion, so the looper must idle before the picture
        // arrives; the second argument comes back as isCapturedAutomatically.
        container.takePicture(true, true)
        idleMainLooper()

        assertEquals(listOf("opened", "take", "capture", "picture true"), events)
        val bitmap = BitmapFactory.decodeByteArray(picture, 0, picture!!.size)
        // Without the forced largest size the mock snaps at its own size, which here matches the
        // container's width.
        assertEquals(container.width, bitmap.width)
    }

    @Test
    fun mockFramesHaveTheChosenSizeWhileThePreviewRuns() {
        val container = shownContainer(CameraViewType.Mock)
        val sizes = mutableListOf<String>()
        container.addFrameHandler { _, width, height, _ -> sizes += "${width}x$height" }
        container.setLiveScannerResolution(CameraLiveScannerResolution.RESOLUTION_640_480)
        // The mock posts a frame every 33 ms, so 50 ms runs at least one frame at the new
        // resolution.
        idleMainLooper(50)
        assertEquals("640x480", sizes.last())
        container.setSquareFrameSizeEnabled(true)
        idleMainLooper(50)
        // With square frames enabled, the 640x480 resolution gives 480x480 frames.
        assertEquals("480x480", sizes.last())

        // Stopping removes the mock's frame task, so no frames come during the 200 ms idle below.
        container.stopPreview()
        sizes.clear()
        idleMainLooper(200)
        assertTrue(sizes.isEmpty())
    }

    @Test
    fun zoomStaysWithinTheAcceptedRange() {
        val container = shownContainer(CameraViewType.Mock)
        // The mock supports zoom from 1 to 4: a minimum below 1 fails, and so does a reversed
        // range.
        assertTrue(container.setPhysicalZoomRange(ZoomRange(0.5f, 2f)).isFailure)
        assertTrue(container.setPhysicalZoomRange(ZoomRange(3f, 2f)).isFailure)
        assertTrue(container.setPhysicalZoomRange(ZoomRange(1f, 2f)).isSuccess)

        // 3 lies past the accepted maximum of 2 and is clamped to it.
        container.setPhysicalZoom(3f)

        assertEquals(2f, (container.galleroCameraView as GalleroMockCameraView).zoomLevel)
    }

    @Test
    fun lifecycleOpensAndReleasesTheLegacyCamera() {
        // Registers a camera so that the legacy view has one to open.
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo())
        val container = shownContainer(CameraViewType.Mock)
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        // The owner starts at CREATED; moving it to STARTED opens the camera and back to CREATED
        // releases it.
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        container.lifecycleOwner = owner
        container.recreateCameraView(CameraViewType.CwacCamera)
        val legacyView = container.galleroCameraView as GalleroCameraView

        owner.lifecycle.currentState = Lifecycle.State.STARTED
        val camera = legacyView.camera
        assertNotNull(camera)

        owner.lifecycle.currentState = Lifecycle.State.CREATED
        assertNull(legacyView.camera)
        assertTrue(shadowOf(camera).isReleased)

        // After recreating as Mock, the owner is kept, but the old legacy view no longer follows
        // it and opens nothing.
        container.recreateCameraView(CameraViewType.Mock)
        assertSame(owner, container.lifecycleOwner)
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        assertNull(legacyView.camera)
    }
}
