/*
 * Single-method callback interface for receiving notice that autofocus has completed.
 */
package io.gallero.sdk.ui.camera;

public interface AutoFocusListener {

    void onAutoFocusCompleted();

}
