/*
 * Hosts a single camera view, chosen by the configured CameraViewType, and forwards the camera
 * contract to it through the nullable galleroCameraView. The init block builds the first view, and
 * any later change of cameraViewType to a different value rebuilds it. When no view is held,
 * getters fall back to defaults and setters have no effect. For the legacy view, an observer
 * registered on lifecycleOwner drives resume and pause, and it is detached before each rebuild.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.GalleroCameraView
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.ui.camera.mock.GalleroMockCameraView

/**
 * Container to always use latest chosen CameraViewType.
 * Wraps old camera view component, CameraX or the mock camera view.
 */
open class GalleroCameraContainerView(context: Context, attrs: AttributeSet) : GalleroCameraWrapper(context, attrs) {

    /**
     * The initial value is read once from the provider. The setter only rebuilds on a real change,
     * so assigning the current type again keeps the existing view and its state.
     */
    private var cameraViewType = GalleroCameraViewConfigurationProvider.cameraViewType
        set(value) {
            if (field != value) {
                field = value
                recreateCameraView(value)
            }
        }

    /**
     * This field is not cleared after removal. It is only replaced when another legacy view is
     * built, so later rebuilds remove the same observer again.
     */
    private var legacyCameraObserver: LifecycleObserver? = null

    init {
        // The property initializer does not run the setter, so the first view has to be built
        // explicitly here, after cameraViewType has its value.
        recreateCameraView(cameraViewType)
    }

    /**
     * This value lives only in the current view. A rebuild does not copy it, so it returns to
     * whatever the new view starts with.
     */
    override var delayAfterFocusCompleteMs: Long
        get() = galleroCameraView?.delayAfterFocusCompleteMs ?: 0L
        set(value) { galleroCameraView?.delayAfterFocusCompleteMs = value }

    /**
     * recreateCameraView copies this from the old view to the new one. Because there is no old
     * view on first creation, it starts as null.
     */
    override var lifecycleOwner: LifecycleOwner?
        get() = galleroCameraView?.lifecycleOwner
        set(value) { galleroCameraView?.lifecycleOwner = value }


    override var supportedZoomRange: ZoomRange
        get() = galleroCameraView?.supportedZoomRange ?: ZoomRange(0f, 0f)
        set(value) { galleroCameraView?.supportedZoomRange = value }

    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback?
        get() = galleroCameraView?.pinchToZoomListener
        set(value) { galleroCameraView?.pinchToZoomListener = value }

    override fun <T : FrameHandler?> getAttachedFrameHandler(clazz: Class<T>): T? {
        return galleroCameraView?.getAttachedFrameHandler(clazz)
    }

    override fun setPhysicalZoom(zoomRatio: Float) {
        galleroCameraView?.setPhysicalZoom(zoomRatio)
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        galleroCameraView?.setAnalyzerFpsLimit(fps)
    }

    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
        galleroCameraView?.setSquareFrameSizeEnabled(enabled)
    }

    override fun isSnapAnimationEnabled(enabled: Boolean) {
        galleroCameraView?.isSnapAnimationEnabled(enabled)
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        super.setCameraOpenCallback(CameraOpenCallbackWrapper(this, cameraOpenCallback))
    }

    override fun setLiveScannerResolution(frameResolution: CameraLiveScannerResolution) {
        galleroCameraView?.setLiveScannerResolution(frameResolution)
    }

    fun recreateCameraView(type: CameraViewType) {
        // This has to run before galleroCameraView is replaced, because lifecycleOwner is still
        // read through the old view.
        legacyCameraObserver?.let { lifecycleOwner?.lifecycle?.removeObserver(it) }
        // Only the three camera view classes are removed, so any other children stay in place.
        children.forEach { view ->
            when (view) {
                is GalleroCameraXView, is GalleroCameraView, is GalleroMockCameraView -> removeView(view)
                else -> Unit
            }
        }
        val cameraView = when (type) {
            is CameraViewType.Mock -> GalleroMockCameraView(context)
            is CameraViewType.CameraX -> GalleroCameraXView(context)
            // The legacy view does not follow a lifecycle itself, so an observer maps start and
            // stop to resume and pause. lifecycleOwner is read from the old view and is null when
            // there is none, so nothing is added on first creation. The observer is removed again
            // when the view is replaced.
            CameraViewType.CwacCamera -> GalleroCameraView(context).also { view ->
                //noinspection LocalSuppress
                @Suppress("DEPRECATION")
                lifecycleOwner?.lifecycle?.addObserver(LegacyCameraLifecycleWrapper(view).also { legacyCameraObserver = it })
            }
        }
        // This still reads the old view's owner, since galleroCameraView is only reassigned on the
        // next line.
        cameraView.lifecycleOwner = lifecycleOwner
        galleroCameraView = cameraView
        // Index 0 keeps the camera view beneath the other children, so they are drawn over the
        // preview.
        addView(
            cameraView,
            0,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * The lifecycle holds this observer, and the observer holds the view, so the view stays
     * referenced until the observer is removed.
     */
    class LegacyCameraLifecycleWrapper(private val cameraView: GalleroCameraView) : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart(lifecycleOwner: LifecycleOwner) {
            cameraView.onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop(lifecycleOwner: LifecycleOwner) {
            cameraView.onPause()
        }
    }
}
