/*
 * Holds one analysis result: summary text, a preview bitmap and framing samples.
 */
package com.velletix.app

import android.graphics.Bitmap

internal data class MotionAnalysis(val summary: String, val preview: Bitmap, val framingPlan: List<FramingSample>)
