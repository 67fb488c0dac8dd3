/*
 * Builds and animates bursts of particles that drop from an origin point and then arc up to a
 * target point. createEnergyBurst randomizes each particle's stagger, timing, arc, size and color.
 * EnergyParticlesOverlay runs a per-frame clock for one burst, calls onInject as particles reach
 * their finishMs, and calls onFinished 120 ms after totalMs. particlePosition turns elapsed time
 * into a point, which the Canvas draws in overlay-local coordinates.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

private const val STAGGER_SPAN_MS = 1100L

private val ENERGY_PALETTE = listOf(
    Color(0xFF69F0AE),
    Color(0xFF4CAF50),
    Color(0xFFB2FF59),
    Color(0xFFFFD54F),
)

fun createEnergyBurst(
    origin: Offset,
    target: Offset,
    count: Int,
    random: Random = Random.Default,
    maxFallDp: Float = Float.MAX_VALUE,
): EnergyBurst {
    // Caps each fall at maxFallDp but never below 24, so fall distances stay between 24 and 120
    // dp.
    val topLimit = maxFallDp.coerceAtLeast(24f)
    val safeCount = count.coerceAtLeast(1)
    // Spreads start times over about 1100 ms, capped at 110 ms apart: 3 particles give 550, capped
    // to 110; 21 give 55.
    val spacingMs = if (safeCount <= 1) 0L else (STAGGER_SPAN_MS / (safeCount - 1)).coerceAtMost(110)
    // Jitter is always positive, which nextLong needs for its exclusive bound: 90 for a single
    // particle, otherwise spacing capped at 90.
    val jitterMs = if (spacingMs <= 0L) 90L else spacingMs.coerceAtMost(90)
    return EnergyBurst(
        origin = origin,
        target = target,
        particles = List(safeCount) { index ->
            EnergyParticle(
                delayMs = index * spacingMs + random.nextLong(0, jitterMs),
                fallAngle = (PI / 2).toFloat() + random.nextFloat() * 1.2f - 0.6f,
                fallDistance = (56f + random.nextFloat() * 64f).coerceAtMost(topLimit),
                fallDurationMs = 420 + random.nextLong(0, 220),
                riseDurationMs = 760 + random.nextLong(0, 320),
                arcHeight = 70f + random.nextFloat() * 90f,
                radius = 4.5f + random.nextFloat() * 3.5f,
                color = ENERGY_PALETTE[random.nextInt(ENERGY_PALETTE.size)],
            )
        },
    )
}

@Composable
fun EnergyParticlesOverlay(
    burst: EnergyBurst,
    overlayPosition: Offset,
    onInject: (count: Int) -> Unit,
    onFinished: () -> Unit,
) {
    // Keyed on burst so a new burst restarts the clock at zero.
    var elapsedMs by remember(burst) { mutableLongStateOf(0L) }

    LaunchedEffect(burst) {
        // The first frame's timestamp becomes time zero.
        val startNanos = withFrameNanos { it }
        var injected = 0
        while (true) {
            val now = withFrameNanos { it }
            elapsedMs = (now - startNanos) / 1_000_000L
            val arrived = burst.particles.count { elapsedMs >= it.finishMs }
            // Catches up when several particles arrive in one frame, passing the running index 0,
            // 1, 2… once each and in order.
            while (injected < arrived) {
                onInject(injected)
                injected++
            }
            if (elapsedMs >= burst.totalMs + 120L) break
        }
        onFinished()
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Burst points are converted into this overlay's local coordinates.
        val local = burst.origin - overlayPosition
        val localTarget = burst.target - overlayPosition
        val now = elapsedMs
        burst.particles.forEach { particle ->
            val position = particlePosition(particle, now, local, localTarget, density) ?: return@forEach
            val radiusPx = particle.radius.dp.toPx()
            // Three fading ghosts sampled 26, 52 and 78 ms back, with alpha 0.21, 0.14, 0.07 and
            // radius scaled 0.82, 0.64, 0.46.
            repeat(3) { tail ->
                val tailPosition = particlePosition(particle, now - (tail + 1) * 26L, local, localTarget, density)
                    ?: return@repeat
                drawCircle(
                    color = particle.color.copy(alpha = 0.28f - (tail + 1) * 0.07f),
                    radius = radiusPx * (1f - (tail + 1) * 0.18f),
                    center = tailPosition,
                )
            }
            // Soft halo 2.6 times the radius, fading from white through the particle color to
            // transparent.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        Color.White.copy(alpha = 0.9f),
                        particle.color.copy(alpha = 0.5f),
                        Color.Transparent,
                    ),
                    center = position,
                    radius = radiusPx * 2.6f,
                ),
                radius = radiusPx * 2.6f,
                center = position,
            )
            drawCircle(particle.color, radius = radiusPx, center = position)
        }
    }
}

private fun particlePosition(
    particle: EnergyParticle,
    elapsedMs: Long,
    origin: Offset,
    target: Offset,
    density: Float,
): Offset? {
    val local = elapsedMs - particle.delayMs
    if (local < 0) return null
    val fallTarget = origin + Offset(
        x = cos(particle.fallAngle) * (particle.fallDistance * density),
        y = sin(particle.fallAngle) * (particle.fallDistance * density),
    )
    if (local < particle.fallDurationMs) {
        val p = local.toFloat() / particle.fallDurationMs
        // Ease-out quadratic: at half the fall time the particle has covered 75% of the distance.
        val eased = 1f - (1f - p) * (1f - p)
        return origin + (fallTarget - origin) * eased
    }
    // Clamped so a finished particle stays on the target.
    val p = ((local - particle.fallDurationMs).toFloat() / particle.riseDurationMs).coerceIn(0f, 1f)
    // Smoothstep easing: slow at both ends, 0.5 at the midpoint.
    val eased = p * p * (3f - 2f * p)
    val base = fallTarget + (target - fallTarget) * eased
    // Parabolic lift that is zero at both ends and peaks at eased 0.5, where 4·0.25 gives the full
    // arcHeight upward.
    val arc = -particle.arcHeight * density * 4f * eased * (1f - eased)
    return base + Offset(0f, arc)
}
