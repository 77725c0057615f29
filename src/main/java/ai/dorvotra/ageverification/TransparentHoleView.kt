/*
 * Draws a white fill over the whole view, clears a rounded rectangle inset by one pixel so
 * whatever lies behind the view shows through, outlines that cutout in green and draws a glowing
 * horizontal line across it. An infinite reversing animation runs while the view is attached. It
 * moves the line between 10% and 90% of the cutout's height and redraws the view on every frame.
 */
package ai.dorvotra.ageverification

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class TransparentHoleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private val paintWhite = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /**
     * Mode CLEAR erases the pixels under the shape to full transparency, which is what creates the
     * cutout; the paint color plays no part in it.
     */
    private val paintClear = Paint().apply {
        color = Color.TRANSPARENT
        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR)
    }

    private val paintGreenBorder = Paint().apply {
        color = Color.parseColor("#35DC94")
        style = Paint.Style.STROKE
        strokeWidth = 6f
        isAntiAlias = true
    }

    private val holeRect = RectF()
    private val cornerRadius = 20f


    // Scanner line
    private var scanLinePosition = 0f
    private var scanDirectionDown = true
    private var animator: ValueAnimator? = null

    /**
     * Computed once at construction from the display density; for example, 5 dp at density 3.0
     * gives 15 px, and the scan line is inset by this amount on both sides.
     */
    private val horizontalPaddingPx = dpToPx(5)

    private val scanLinePaint = Paint().apply {
        color = Color.parseColor("#35DC94")
        strokeWidth = 10f
        isAntiAlias = true
        setShadowLayer(12f, 0f, 0f, Color.parseColor("#AA00FF00")) // Green glow
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The white layer is drawn first so the clear pass below has something to erase.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paintWhite)

        // holeRect is recomputed on every draw so it follows size changes; the animator also reads
        // it to place the line.
        val padding = 1f
        holeRect.set(
            padding,
            padding,
            width.toFloat() - padding,
            height.toFloat() - padding
        )

        canvas.drawRoundRect(holeRect, cornerRadius, cornerRadius, paintClear)

        canvas.drawRoundRect(holeRect, cornerRadius, cornerRadius, paintGreenBorder)

        // Draw scanner line
        if (holeRect.width() > 0 && holeRect.height() > 0) {
            // Reached only once the view has a nonzero size; scanLinePosition is an absolute y
            // coordinate used for both ends, so the line stays horizontal.
            canvas.drawLine(
                holeRect.left + horizontalPaddingPx,
                scanLinePosition,
                holeRect.right - horizontalPaddingPx,
                scanLinePosition,
                scanLinePaint
            )
        }
    }

    private fun dpToPx(dp: Int): Float {
        return dp * context.resources.displayMetrics.density
    }

    private fun startScanAnimation() {
        // Cancelling first keeps only one animator running if the view is attached again.
        animator?.cancel()

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000 // 2 seconds per sweep
            // REVERSE combined with INFINITE makes each 2-second pass alternate between moving
            // down and moving up.
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val fraction = it.animatedValue as Float
                // For a view 402 px tall, holeRect has top 1 and height 400, so startY is 41 and
                // endY is 361, and a fraction of 0.5 puts the line at 201. Before the first
                // onDraw, holeRect is empty, so both ends compute to 0.
                val startY = holeRect.top + holeRect.height() * 0.1f // Start at 10% height
                val endY = holeRect.top + holeRect.height() * 0.9f   // End at 90% height
                scanLinePosition = startY + (endY - startY) * fraction
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startScanAnimation()
    }

}
