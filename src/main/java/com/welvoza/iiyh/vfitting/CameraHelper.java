/*
 * Declares a contract for objects that supply an android.hardware.Camera instance.
 */
package com.welvoza.iiyh.vfitting;

import android.hardware.Camera;

interface CameraHelper {
    Camera getCamera();
}
