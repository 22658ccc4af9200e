package io.gallero.sdk.ui.camera

import android.app.Activity
import android.os.Looper
import io.gallero.sdk.camera.CameraViewType
import io.gallero.sdk.camera.GalleroCameraViewConfigurationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

/** A container made as a layout makes it, for the given type, shown in an Activity. */
fun shownContainer(type: CameraViewType): GalleroCameraContainerView {
    // The type is global and is read when the container is built, so each test sets it first.
    GalleroCameraViewConfigurationProvider.cameraViewType = type
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val container = GalleroCameraContainerView(activity, Robolectric.buildAttributeSet().build())
    activity.setContentView(container)
    return container
}

/**
 * idleFor advances the paused main looper and runs the tasks due by then; 0 runs only those
 * already due.
 */
fun idleMainLooper(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** An instance of the interface whose methods answer by name from the map, null otherwise. */
inline fun <reified T> fake(answers: Map<String, Any> = emptyMap()): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answers[method.name] } as T
