package my.com.jallevo.pkopitiam.elite

import android.graphics.PorterDuff

// The mode the shimmer mask is drawn with when maskSpecs_maskMode is not given.
val DEFAULT_MASK_MODE = PorterDuff.Mode.SRC_ATOP

public data class MaskSpecs(val maskColor: Int = 0xFFDDDDDD.toInt(),
                            val intensity: Float = 0.0f,
                            val dropOff: Float = 0.30f,
                            val maskMode: PorterDuff.Mode = DEFAULT_MASK_MODE,
                            val animationDuration: Long = 1200,
                            val startDelayed: Long = 0)
