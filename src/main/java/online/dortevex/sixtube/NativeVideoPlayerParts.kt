/*
 * Pieces NativeVideoPlayer builds itself from: the mini player's buttons, the progress ticker,
 * the analytics listener that notes the first rendered frame, and the rounded clip outline.
 */
package online.dortevex.sixtube

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.view.View
import android.view.ViewOutlineProvider
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kotlin.math.min

/**
 * A mini player button drawn as one solid circle with its kind's word. Play is green, pause red,
 * the other buttons grey; the primary button has a white ring, and a pressed button is dimmed.
 */
class MiniControlButton(
    private val owner: NativeVideoPlayer,
    context: Context,
    var kind: MiniButtonKind,
    private val primary: Boolean,
) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    init {
        isClickable = true
        isFocusable = true
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy)
        fill.color = when (kind) {
            MiniButtonKind.PLAY -> Color.rgb(22, 128, 61)
            MiniButtonKind.PAUSE -> Color.rgb(190, 18, 60)
            else -> Color.rgb(55, 65, 81)
        }
        fill.alpha = if (isPressed) 170 else 255
        canvas.drawCircle(cx, cy, radius, fill)
        if (primary) {
            ring.strokeWidth = owner.dp(2).toFloat()
            canvas.drawCircle(cx, cy, radius - ring.strokeWidth / 2f, ring)
        }
        val word = kind.name.lowercase().replaceFirstChar { it.uppercase() }
        label.textSize = min(radius * 0.7f, radius * 3.2f / word.length)
        canvas.drawText(word, cx, cy - (label.ascent() + label.descent()) / 2f, label)
    }
}

/** Reports timeupdate every tick and reschedules itself while a stream is active. */
class ProgressTicker(private val owner: NativeVideoPlayer) : Runnable {
    override fun run() {
        if (!owner.isActive) return
        owner.emitState("timeupdate")
        owner.scheduleTicker()
    }
}

/** Notes the first rendered frame, which the snapshots report as renderedFirstFrame. */
class AnalyticsEventListener(private val owner: NativeVideoPlayer) : AnalyticsListener {
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        owner.renderedFirstFrame = true
    }
}

/** Clips a view to a rectangle with corners of the given radius. */
class RoundOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
