// Stand-in for CameraKit (not served here): a captured picture.
package com.wonderkiln.camerakit

import android.graphics.Bitmap

class CameraKitImage(val bitmap: Bitmap)
