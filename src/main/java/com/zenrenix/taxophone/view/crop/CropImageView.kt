package com.zenrenix.taxophone.view.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * Shows the picture to crop filling a square, and gives back the square part it shows. With
 * guidelines on, the square is divided in thirds.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    enum class Guidelines {
        OFF,
        ON
    }

    var guidelines: Guidelines = Guidelines.OFF
        set(value) {
            field = value
            invalidate()
        }

    private var source: Bitmap? = null
    private val linePaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 2f
    }

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    fun setSourceBitmap(bitmap: Bitmap?) {
        source = bitmap
        setImageBitmap(bitmap)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val side = min(measuredWidth, measuredHeight)
        setMeasuredDimension(side, side)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (guidelines == Guidelines.ON) {
            val third = width / 3f
            for (i in 1..2) {
                canvas.drawLine(third * i, 0f, third * i, height.toFloat(), linePaint)
                canvas.drawLine(0f, third * i, width.toFloat(), third * i, linePaint)
            }
        }
    }

    /** The centre square of the picture, which is what the view shows; null without a picture. */
    fun getCroppedImage(): Bitmap? {
        val bitmap = source ?: return null
        val side = min(bitmap.width, bitmap.height)
        val left = (bitmap.width - side) / 2
        val top = (bitmap.height - side) / 2
        return Bitmap.createBitmap(bitmap, left, top, side, side)
    }
}
