// Stand-in for CameraKit (not served here): a capture size in pixels.
package com.wonderkiln.camerakit

class Size(val width: Int, val height: Int)
