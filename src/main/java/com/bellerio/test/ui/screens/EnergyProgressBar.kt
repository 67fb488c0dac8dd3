/*
 * Draws an animated green progress bar that can swell and glow under an external pulse. The
 * progress value eases toward its target, while the pulse is re-read on every draw to thicken the
 * bar, push the fill slightly ahead, and add a moving highlight and tip glow.
 */
package com.bellerio.test.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val FILL_GRADIENT = listOf(
    Color(0xFFA5D6A7),
    Color(0xFF4CAF50),
    Color(0xFF2E7D32)
)

// Extra fill fraction added at full pulse.
private const val INJECT_BUMP = 0.045f

/**
 * A pulse of 0 draws a plain 8dp bar; higher values grow it, extend the fill and show the
 * highlight.
 */
@Composable
fun EnergyProgressBar(
    progress: Float,
    pulse: () -> Float,
    modifier: Modifier = Modifier,
    trackColor: Color? = null
) {
    // Out-of-range progress is clamped, so 1.3 fills the bar and -0.2 empties it.
    val safeProgress = progress.coerceIn(0f, 1f)
    val safeTrackColor = trackColor ?: MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    val animatedProgress by animateFloatAsState(
        targetValue = safeProgress,
        animationSpec = tween(durationMillis = 560, easing = FastOutSlowInEasing),
        label = "energyProgress"
    )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(18.dp)
    ) {
        // Read inside the draw block rather than at composition, so a state the lambda reads
        // invalidates only drawing.
        val pulseValue = pulse().coerceIn(0f, 1f)
        // At full pulse, 8dp × 1.8 = 14.4dp, which still fits the 18dp canvas.
        val requestedBarHeight = 8.dp.toPx() * (1f + pulseValue * 0.8f)
        // Caps the bar height so a smaller canvas height passed in through the modifier cannot
        // clip the bar.
        val barHeight = requestedBarHeight.coerceAtMost(size.height)
        val barTop = (size.height - barHeight) / 2f
        val radius = barHeight / 2f

        drawRoundRect(
            color = safeTrackColor,
            topLeft = Offset(0f, barTop),
            size = Size(size.width, barHeight),
            cornerRadius = CornerRadius(radius, radius)
        )

        // For example, progress 0.5 at full pulse shows 0.545, never beyond 1.
        val visualProgress = (animatedProgress + INJECT_BUMP * pulseValue).coerceIn(0f, 1f)
        val fillWidth = (size.width * visualProgress).coerceIn(0f, size.width)
        // Skips the fill and glow when there is nothing to show, such as zero progress with no
        // pulse.
        if (fillWidth <= 0f) return@Canvas

        // A minimum width of one bar height keeps a tiny fill a full circle, not a squashed
        // sliver.
        val fillSize = Size(width = fillWidth.coerceAtLeast(barHeight), height = barHeight)
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = FILL_GRADIENT,
                startX = 0f,
                endX = fillSize.width
            ),
            topLeft = Offset(0f, barTop),
            size = fillSize,
            cornerRadius = CornerRadius(radius, radius)
        )

        if (pulseValue > 0.01f) {
            val runnerWidth = (fillSize.width * 0.55f).coerceAtLeast(barHeight * 2f)
            // The highlight sweeps from the fill's right end at pulse 0 toward its left end at
            // pulse 1.
            val runnerCenter = fillSize.width * (1f - pulseValue)
            // Drawn over the fill with the same bounds and corners, so the highlight stays inside
            // it.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = pulseValue * 0.5f),
                        Color.Transparent
                    ),
                    startX = runnerCenter - runnerWidth / 2f,
                    endX = runnerCenter + runnerWidth / 2f
                ),
                topLeft = Offset(0f, barTop),
                size = fillSize,
                cornerRadius = CornerRadius(radius, radius)
            )

            // Centres the glow on the fill's leading edge, halfway down the bar.
            val tipCenter = Offset(fillSize.width, barTop + radius)
            val tipRadius = barHeight * 2.4f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFB9F6CA).copy(alpha = pulseValue * 0.7f), Color.Transparent),
                    center = tipCenter,
                    radius = tipRadius
                ),
                radius = tipRadius,
                center = tipCenter
            )
        }
    }
}
