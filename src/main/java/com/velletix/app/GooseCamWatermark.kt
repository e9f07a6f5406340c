/*
 * Draws a 512×112 badge with a translucent dark rounded background, the logo at the left and bold
 * near-white label text. Each call returns a new bitmap for the caller.
 */
package com.velletix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

fun createGooseCamWatermark(context: Context): Bitmap {
    val bitmap = Bitmap.createBitmap(512, 112, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.argb(100, 0, 0, 0)
    canvas.drawRoundRect(0f, 0f, 512f, 112f, 18f, 18f, paint)

    // The logo is decoded at full size, scaled into the 76×76 square at 18,18, and recycled once
    // drawn, since the canvas keeps its own pixels.
    val logo = BitmapFactory.decodeResource(context.resources, R.drawable.goose_cam_logo)
    val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    logoPaint.alpha = 220
    canvas.drawBitmap(logo, null, RectF(18f, 18f, 94f, 94f), logoPaint)
    logo.recycle()

    val labelFont = Typeface.create("sans-serif", Typeface.BOLD)
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    labelPaint.color = Color.argb(235, 255, 255, 255)
    labelPaint.textSize = 48f
    labelPaint.typeface = labelFont
    // The text starts at x 108, just right of the logo's edge at 94. Its baseline sits at y 76 in
    // the 112-high badge.
    canvas.drawText("GOOSE CAM", 108f, 76f, labelPaint)
    return bitmap
}
