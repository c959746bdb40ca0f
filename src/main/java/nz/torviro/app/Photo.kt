package nz.torviro.app

import android.graphics.Bitmap

/**
 * A camera photo: the JPEG, a small JPEG, and a preview bitmap.
 */
class Photo(val jpg: ByteArray, val mini: ByteArray, val preview: Bitmap)
