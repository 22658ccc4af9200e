/*
 * Holds the camera state and settings that the concrete views read, and turns public calls into
 * calls to their hooks. Setters store a value, then call applySettings for live settings, or call
 * reopen while the camera is open for settings that choose the camera or its sizes. takePicture
 * tells the take-picture callbacks, may run a centre focus, and then calls snap, which calls back
 * captureStarted and deliverPicture. Frames enter through deliverFrame, which drops frames above
 * the fps limit and can cut them square. Views must call setCameraOpened on each open and close,
 * because takePicture and the reopening setters check isCameraOpen.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.media.MediaActionSound
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner

import io.gallero.common.Result
import io.gallero.sdk.camera.BasePictureCallback
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraOpenCallback
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.CameraStateCallback
import io.gallero.sdk.camera.CameraTakePictureCallback
import io.gallero.sdk.camera.CaptureCallback
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.camera.ZoomRange
import io.gallero.sdk.exceptions.camera.CameraConfigurationException
import io.gallero.sdk.util.Logger

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

/**
 * What the CameraX, legacy and mock camera views share: the callbacks, the settings, the
 * takePicture sequence, frame delivery, zoom range and the touch gestures. Each view opens its
 * camera, focuses, snaps and applies the settings in its own way.
 */
abstract class AbstractGalleroCameraView(context: Context) : FrameLayout(context), IGalleroCameraView {

    @JvmField
    val logger = Logger()
    /**
     * Used to post the delayed snap after focus onto the main thread.
     */
    protected val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created on the first click only, since a view that overrides playShutterSound never touches
     * it.
     */
    private val mediaActionSound by lazy { MediaActionSound() }

    private var captureCallback: CaptureCallback? = null
    private var cameraOpenCallback: CameraOpenCallback? = null
    private val cameraStateCallbacks = mutableListOf<CameraStateCallback>()
    /**
     * Copy-on-write, because frames can arrive on another thread, as they do from the CameraX
     * analyzer, while handlers are added or removed; each delivery iterates a snapshot.
     */
    private val frameHandlers = CopyOnWriteArrayList<FrameHandler>()
    private val takePictureCallbacks = mutableListOf<CameraTakePictureCallback>()
    private val pictureCallbacks = mutableListOf<BasePictureCallback>()

    protected var isCameraOpen = false
        private set
    protected var cameraModule = CameraModule.BACK
        private set
    protected var previewMode = CameraPreviewMode.FILL_IN
        private set
    protected var liveScannerResolution = CameraLiveScannerResolution.RESOLUTION_1280_720
        private set
    protected var flashEnabled = false
        private set
    /**
     * Zoom ratio after clamping to the current range; starts at 1x.
     */
    var zoomLevel = 1f
        private set
    /**
     * Range chosen by setPhysicalZoomRange; while null, the full supportedZoomRange is used.
     */
    private var physicalZoomRange: ZoomRange? = null
    protected var minFocusDistanceLocked = false
        private set
    protected var forceMaxSnappingSize = false
        private set
    protected var forceMaxSnappingQuality = false
        private set
    protected var snappingAutoAdjustment = true
        private set
    protected var shutterSound = true
        private set
    private var snapAnimation = false
    private var squareFrames = false
    /**
     * Frames-per-second cap used by deliverFrame; zero or less means no cap.
     */
    private var fpsLimit = 0f
    /**
     * elapsedRealtime in ms of the last frame passed on; dropped frames do not update it.
     */
    private var lastFrameTime = 0L
    private var pinchToZoom = false
    private var autoFocusOnTouch = false

    /** The Surface rotation that the preview and the picture are locked to; null follows the device. */
    protected var lockedPreviewRotation: Int? = null
        private set
    protected var lockedPictureRotation: Int? = null
        private set

    /**
     * Set by the concrete view once its camera is open; 1x to 1x until then.
     */
    override var supportedZoomRange = ZoomRange(1f, 1f)
    override var pinchToZoomListener: GalleroCameraXView.PinchToZoomCallback? = null
    override var delayAfterFocusCompleteMs = 0L
    override var lifecycleOwner: LifecycleOwner? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales the current zoom by the pinch factor, so zoom 2.0 with factor 1.1 asks for
            // 2.2 before clamping; the listener gets the clamped level.
            setPhysicalZoom(zoomLevel * detector.scaleFactor)
            pinchToZoomListener?.onZoomLevelChanged(zoomLevel)
            return true
        }
    })
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Taps focus at the touched point, with nothing to run after the focus ends.
            focusAt(e.x, e.y) {}
            return true
        }
    })

    /** Starts one focus run at the point (view coordinates) and tells the listener when it ends. */
    protected abstract fun focusAt(x: Float, y: Float, listener: AutoFocusListener)

    /** Takes the picture: calls captureStarted when the shutter fires, then deliverPicture. */
    protected abstract fun snap(isCapturedAutomatically: Boolean)

    /** Applies the live settings (flash, zoom, focus, exposure, shutter sound) to the open camera. */
    protected abstract fun applySettings()

    /** Applies lockedPreviewRotation and lockedPictureRotation. */
    protected open fun applyOrientationLock() {}

    /** Opens the camera again, so that settings that choose the camera or its sizes take effect. */
    protected open fun reopen() = restartPreview()

    /**
     * Plays the system shutter click; a view whose camera plays its own sound overrides this.
     */
    protected open fun playShutterSound() = mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)

    /**
     * The open callback fires only on opening; state callbacks hear both opening and closing, on
     * the calling thread.
     */
    protected fun setCameraOpened(opened: Boolean) {
        isCameraOpen = opened
        if (opened) cameraOpenCallback?.onCameraOpened()
        cameraStateCallbacks.forEach { it.onCameraStateChanged(opened) }
    }

    protected fun captureStarted() {
        captureCallback?.onCaptureStarted()
        // The sound depends on shutterSound; the animation makes the whole view transparent and
        // fades it back over 300 ms.
        if (shutterSound) playShutterSound()
        if (snapAnimation) {
            alpha = 0f
            animate().alpha(1f).duration = 300
        }
    }

    protected fun deliverPicture(image: ByteArray, imageOrientation: Int, isCapturedAutomatically: Boolean) {
        pictureCallbacks.forEach { it.onPictureTaken(image, imageOrientation, isCapturedAutomatically) }
    }

    /** Hands an NV21 frame to the frame handlers, within the fps limit and cut square when asked. */
    protected fun deliverFrame(frame: ByteArray, width: Int, height: Int, frameOrientation: Int) {
        val now = SystemClock.elapsedRealtime()
        // A cap of 5 fps needs 200 ms between frames, so a frame 150 ms after the last one is
        // dropped.
        if (fpsLimit > 0 && now - lastFrameTime < 1000 / fpsLimit) return
        lastFrameTime = now
        // Frames that are already square, or any frame while cropping is off, pass through
        // unchanged.
        if (!squareFrames || width == height) {
            frameHandlers.forEach { it.handleFrame(frame, width, height, frameOrientation) }
            return
        }
        // The side and offsets are forced even, so that each 2x2 block keeps its own VU pair:
        // 1280x720 gives side 720, left 280, top 0.
        val side = min(width, height) and 1.inv()
        val left = (width - side) / 2 and 1.inv()
        val top = (height - side) / 2 and 1.inv()
        // NV21 size is side*side luma bytes plus half as many chroma bytes, 777600 bytes for side
        // 720.
        val square = ByteArray(side * side * 3 / 2)
        // Copies side luma bytes from each row of the centred square.
        for (row in 0 until side) System.arraycopy(frame, (top + row) * width + left, square, row * side, side)
        for (row in 0 until side / 2) {
            // The chroma plane starts after width*height bytes. Each of its rows covers two luma
            // rows and holds VU pairs, so row top/2 and byte offset left line up with the luma
            // crop.
            System.arraycopy(frame, width * height + (top / 2 + row) * width + left, square, side * side + row * side, side)
        }
        frameHandlers.forEach { it.handleFrame(square, side, side, frameOrientation) }
    }

    /**
     * The clockwise degrees that turn an image of a camera with this sensor orientation upright,
     * with the display at the locked rotation, or at its own when none is locked.
     */
    protected fun rotationDegrees(sensorOrientation: Int, front: Boolean, lockedRotation: Int?): Int {
        // Surface rotation constants count quarter turns, so ROTATION_90 gives 90 degrees; without
        // a display the view counts as upright.
        val displayDegrees = 90 * (lockedRotation ?: display?.rotation ?: Surface.ROTATION_0)
        // Front sensors add the display angle and back sensors subtract it: a back sensor at 90
        // with the display at 90 gives 0, and a front sensor at 270 with the display at 90 also
        // gives 0.
        return if (front) (sensorOrientation + displayDegrees) % 360 else (sensorOrientation - displayDegrees + 360) % 360
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (pinchToZoom) scaleDetector.onTouchEvent(event)
        // Taps are ignored while a pinch is in progress, so lifting the fingers from a pinch does
        // not trigger a focus.
        if (autoFocusOnTouch && !scaleDetector.isInProgress) tapDetector.onTouchEvent(event)
        // Events are consumed only while a gesture is enabled; otherwise they pass on.
        return pinchToZoom || autoFocusOnTouch
    }

    override fun setCaptureCallback(captureCallback: CaptureCallback?) {
        this.captureCallback = captureCallback
    }

    override fun setCameraOpenCallback(cameraOpenCallback: CameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback
    }

    override fun addCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        cameraStateCallbacks.add(cameraStateCallback)
    }

    override fun removeCameraStateCallback(cameraStateCallback: CameraStateCallback) {
        cameraStateCallbacks.remove(cameraStateCallback)
    }

    override fun addFrameHandler(frameHandler: FrameHandler) {
        frameHandlers.add(frameHandler)
    }

    override fun removeFrameHandler(frameHandler: FrameHandler) {
        frameHandlers.remove(frameHandler)
    }

    /**
     * Gives the first handler of that class or a subclass, or null if there is none.
     */
    override fun <T : FrameHandler?> getAttachedFrameHandler(clazz: Class<T>): T? =
        frameHandlers.firstOrNull { clazz.isInstance(it) }?.let { clazz.cast(it) }

    override fun addTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks.add(cameraTakePictureCallback)
    }

    override fun removeTakePictureCallback(cameraTakePictureCallback: CameraTakePictureCallback) {
        takePictureCallbacks.remove(cameraTakePictureCallback)
    }

    override fun addPictureCallback(pictureCallback: BasePictureCallback) {
        pictureCallbacks.add(pictureCallback)
    }

    override fun removePictureCallback(pictureCallback: BasePictureCallback) {
        pictureCallbacks.remove(pictureCallback)
    }

    /**
     * Focuses once at the view centre, with nothing to run after it.
     */
    override fun autoFocus() = focusAt(width / 2f, height / 2f) {}

    override fun takePicture(acquireFocus: Boolean) = takePicture(acquireFocus, false)

    override fun takePicture(acquireFocus: Boolean, isCapturedAutomatically: Boolean) {
        // With the camera closed the request is dropped, and no callback hears of it.
        if (!isCameraOpen) return
        takePictureCallbacks.forEach { it.onTakePictureCalled() }
        if (acquireFocus) {
            // Once focus ends, snap waits delayAfterFocusCompleteMs on the main thread, whatever
            // thread told the focus listener.
            focusAt(width / 2f, height / 2f) {
                mainHandler.postDelayed({ snap(isCapturedAutomatically) }, delayAfterFocusCompleteMs)
            }
        } else {
            snap(isCapturedAutomatically)
        }
    }

    override fun usePinchToZoom(usePinchToZoom: Boolean) {
        pinchToZoom = usePinchToZoom
    }

    override fun setAutoFocusOnTouch(autoFocusOnTouch: Boolean) {
        this.autoFocusOnTouch = autoFocusOnTouch
    }

    override fun setLiveScannerResolution(scannerResolution: CameraLiveScannerResolution) {
        liveScannerResolution = scannerResolution
        // With the camera closed, the value is only stored and is read on the next open; the same
        // holds for the other reopening setters.
        if (isCameraOpen) reopen()
    }

    override fun setCameraModule(cameraModule: CameraModule) {
        this.cameraModule = cameraModule
        if (isCameraOpen) reopen()
    }

    override fun setForceMaxSnappingSize(enabled: Boolean) {
        forceMaxSnappingSize = enabled
        if (isCameraOpen) reopen()
    }

    override fun setForceMaxSnappingQuality(enabled: Boolean) {
        forceMaxSnappingQuality = enabled
        if (isCameraOpen) reopen()
    }

    override fun setPhysicalZoomRange(zoomRange: ZoomRange): Result<Unit> {
        val supported = supportedZoomRange
        // Rejects a reversed range or one outside the camera's: with a supported range of 1 to 8,
        // 0.5 to 4 fails and 2 to 4 is kept. The current zoomLevel is not clamped again here.
        if (zoomRange.minZoom > zoomRange.maxZoom || zoomRange.minZoom < supported.minZoom || zoomRange.maxZoom > supported.maxZoom) {
            return Result.failure(CameraConfigurationException("Zoom range $zoomRange is not within $supported"))
        }
        physicalZoomRange = zoomRange
        return Result.success(Unit)
    }

    override fun setPhysicalZoom(zoomLevel: Float) {
        // With a range of 1 to 4, a request for 6 becomes 4.
        val range = physicalZoomRange ?: supportedZoomRange
        this.zoomLevel = zoomLevel.coerceIn(range.minZoom, range.maxZoom)
        // The views' applySettings return early while no camera is open, so the value waits for
        // the next open.
        applySettings()
    }

    override fun useFlash(useFlash: Boolean) {
        flashEnabled = useFlash
        applySettings()
    }

    override fun isFlashEnabled() = flashEnabled

    override fun lockMinFocusDistance(lock: Boolean) {
        minFocusDistanceLocked = lock
        applySettings()
    }

    override fun setSnappingAutoAdjustment(enabled: Boolean) {
        snappingAutoAdjustment = enabled
        applySettings()
    }

    override fun setShutterSound(enabled: Boolean) {
        shutterSound = enabled
        applySettings()
    }

    override fun setPreviewMode(mode: CameraPreviewMode) {
        previewMode = mode
        // Only triggers a new layout; the legacy view reads previewMode in onLayout.
        requestLayout()
    }

    /**
     * Stops, then starts the preview with the current settings; this is also the default reopen.
     */
    override fun restartPreview() {
        stopPreview()
        startPreview()
    }

    override fun unlockOrientation() = lockOrientation(null, false)

    /**
     * Portrait and landscape mean display rotations 0 and 90; the picture rotation is locked only
     * when lockPicture is true.
     */
    override fun lockToPortrait(lockPicture: Boolean) = lockOrientation(Surface.ROTATION_0, lockPicture)

    override fun lockToLandscape(lockPicture: Boolean) = lockOrientation(Surface.ROTATION_90, lockPicture)

    private fun lockOrientation(rotation: Int?, lockPicture: Boolean) {
        lockedPreviewRotation = rotation
        // Without lockPicture, the picture keeps following the device while the preview is locked.
        lockedPictureRotation = if (lockPicture) rotation else null
        applyOrientationLock()
    }

    override fun setAnalyzerFpsLimit(fps: Float) {
        // deliverFrame reads the fps cap and the square flag from the next frame on.
        fpsLimit = fps
    }

    override fun setSquareFrameSizeEnabled(enabled: Boolean) {
        squareFrames = enabled
    }

    override fun isSnapAnimationEnabled(enabled: Boolean) {
        snapAnimation = enabled
    }
}
