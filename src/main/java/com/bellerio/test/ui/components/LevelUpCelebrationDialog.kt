/*
 * Shows a full-screen level-up dialog in which a card fades in and springs to full size, a
 * confetti burst and a pulsing halo play in its header, a celebration sound plays once, and a
 * linear five-second countdown then dismisses it. Three separate LaunchedEffects keyed on Unit
 * drive the card entrance, the sound and the countdown, so each runs once while the dialog stays
 * in composition. The same onDismiss callback is fired by the countdown's end, back press, a tap
 * on the dimmed backdrop and the button. The dialog never hides itself, so the caller must remove
 * it inside onDismiss.
 */
package com.bellerio.test.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bellerio.test.utils.EnergySound
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Time until onDismiss fires on its own, and also how long the countdown bar takes to empty. It is
 * converted to Int for the tween.
 */
private const val AUTO_DISMISS_MS = 5000L
/**
 * Particles are spread evenly around a full circle, so 46 gives a base step of about 7.8 degrees
 * (360 / 46).
 */
private const val CONFETTI_COUNT = 46
/**
 * Length of the single confetti burst. After it ends the canvas draws nothing.
 */
private const val CONFETTI_DURATION_MS = 1600
/**
 * Colours are picked by particle index modulo the list size, so particle 7 takes the second colour
 * (7 % 6 = 1).
 */
private val CONFETTI_COLORS = listOf(
    Color(0xFF5C6BC0), Color(0xFFFFB74D), Color(0xFF4DB6AC),
    Color(0xFFEF5350), Color(0xFFAB47BC), Color(0xFF66BB6A)
)

/** 纯函数：上次庆祝的等级为 null，或当前等级未超过它（<=）时不展示。 */
fun shouldCelebrateLevelUp(lastCelebratedLevel: Int?, currentLevel: Int): Boolean =
    lastCelebratedLevel != null && currentLevel > lastCelebratedLevel

@Composable
fun LevelUpCelebrationDialog(
    level: Int,
    onDismiss: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current

    // Remembered so that recomposition, which runs on every frame of the countdown, does not reset
    // them. The card starts transparent at 86% size.
    val cardScale = remember { Animatable(0.86f) }
    val cardAlpha = remember { Animatable(0f) }
    val countdown = remember { Animatable(1f) }

    // Both steps run in one coroutine, so the 180 ms fade finishes before the spring starts. The
    // card is therefore opaque at 0.86 scale first, then springs to full size with a slight
    // overshoot from the 0.68 damping ratio.
    LaunchedEffect(Unit) {
        cardAlpha.animateTo(1f, tween(180))
        cardScale.animateTo(1f, spring(dampingRatio = 0.68f, stiffness = 400f))
    }

    // 升级提示音：等音频加载完毕（最多约 1.2 秒）后播放一次
    LaunchedEffect(Unit) {
        EnergySound.ensureLoaded(context)
        // The loop polls every 50 ms, so it checks at most 24 times (1200 / 50) before giving up
        // on waiting.
        var waited = 0
        while (!EnergySound.isCelebrateReady() && waited < 1200) {
            delay(50)
            waited += 50
        }
        // This call is reached whether or not the sound became ready, because the loop also exits
        // on timeout.
        EnergySound.playCelebrate()
    }

    // The tween is linear, so the bar shrinks evenly, for example to 0.5 after 2.5 s. If the
    // effect is cancelled first because the dialog leaves composition, animateTo throws a
    // cancellation and onDismiss is skipped.
    LaunchedEffect(Unit) {
        countdown.animateTo(0f, tween(AUTO_DISMISS_MS.toInt(), easing = LinearEasing))
        onDismiss()
    }

    // Back press dismisses the dialog. Outside-click dismissal is off because the full-screen
    // scrim below handles taps. The platform width and window insets are disabled so that scrim
    // can fill the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Dimmed scrim over the whole window. A tap anywhere on it dismisses the dialog, with no
        // ripple because indication is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            // The empty clickable consumes taps on the card so they do not reach the scrim and
            // dismiss it. Scale and alpha are read inside graphicsLayer, so animation frames
            // update only the layer. The card fills the width left after 28 dp side padding,
            // capped at 360 dp.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 28.dp)
                    .fillMaxWidth()
                    .widthIn(max = 360.dp)
                    .graphicsLayer {
                        scaleX = cardScale.value
                        scaleY = cardScale.value
                        alpha = cardAlpha.value
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                shape = RoundedCornerShape(28.dp),
                color = cs.surface,
                border = BorderStroke(
                    0.5.dp, cs.onSurface.copy(alpha = 0.06f)
                )
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CelebrationHeader(level = level)
                    Text(
                        "恭喜升级！",
                        modifier = Modifier.padding(top = 18.dp),
                        color = cs.onSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "新的等级已解锁，继续点亮每一天",
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
                        color = cs.onSurfaceVariant,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp
                    )
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .padding(start = 20.dp, top = 14.dp, end = 20.dp)
                            .fillMaxWidth()
                            .height(46.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        DismissButtonLabel()
                    }
                    // Reading countdown.value here recomposes the column on every countdown frame,
                    // passing values that fall from 1 to 0.
                    CountdownBar(progress = countdown.value)
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * The RowScope receiver lets this be called only inside row-scoped content such as the Button's.
 * It hands the label to continueLabel.
 */
@Composable
private fun RowScope.DismissButtonLabel() {
    continueLabel()
}

/**
 * Header band of the card. The Box stacks its children in declaration order, so the confetti is
 * drawn at the back, then the halo, the level badge and the corner tag.
 */
@Composable
private fun CelebrationHeader(level: Int) {
    val cs = MaterialTheme.colorScheme
    val pulse = rememberInfiniteTransition(label = "badgePulse")
    // Both values come from one transition with equal 900 ms reversing tweens, so they stay in
    // step. The halo is largest (1.16x) exactly when it is faintest (0.12 alpha), repeating every
    // 1.8 s.
    val haloScale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.16f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "haloScale"
    )
    val haloAlpha by pulse.animateFloat(
        initialValue = 0.30f, targetValue = 0.12f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "haloAlpha"
    )

    // The top corners are clipped at 28 dp to match the card shape, so the gradient stays inside
    // the card. The 170 dp height is the reference size the confetti scale divides by.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(cs.primary.copy(alpha = 0.16f), cs.surface)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        ConfettiBurst(modifier = Modifier.fillMaxSize())

        // An 84 dp halo behind the 68 dp badge shows a rim of 8 dp on each side at rest. At 1.16x
        // the rim grows to about 14.7 dp.
        Box(
            modifier = Modifier
                .size(84.dp)
                .graphicsLayer {
                    scaleX = haloScale; scaleY = haloScale; alpha = haloAlpha
                }
                .clip(CircleShape)
                .background(cs.primary)
        )

        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(cs.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Lv.${level}",
                color = cs.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // Aligned to the top-end corner, overriding the Box's centre alignment. Padding before the
        // clip sets the outer margin, and padding after the background sets the pill's inner
        // space.
        Text(
            "LEVEL UP",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 14.dp, end = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(cs.primary.copy(alpha = 0.10f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = cs.primary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Per-particle constants fixed at creation, so only the shared progress t changes between frames.
 * angle is in radians, while rotation and spin are in degrees.
 */
private data class ConfettiParticle(
    val angle: Float,
    val speed: Float,
    val sizeFactor: Float,
    val color: Color,
    val rotation: Float,
    val spin: Float
)

@Composable
private fun ConfettiBurst(modifier: Modifier = Modifier) {
    /**
     * Remembered so random values are drawn only once. Particle i gets a base angle of i/46 of a
     * turn plus up to ±0.25 rad of jitter, a speed of 110–280, a size factor of 0.55–1.30 and a
     * spin of up to ±360 degrees over the burst.
     */
    val particles = remember {
        List(CONFETTI_COUNT) { i ->
            val base = (i.toFloat() / CONFETTI_COUNT) * 2f * Math.PI.toFloat()
            ConfettiParticle(
                angle = base + (Random.nextFloat() - 0.5f) * 0.5f,
                speed = 110f + Random.nextFloat() * 170f,
                sizeFactor = 0.55f + Random.nextFloat() * 0.75f,
                color = CONFETTI_COLORS[i % CONFETTI_COLORS.size],
                rotation = Random.nextFloat() * 360f,
                spin = (Random.nextFloat() - 0.5f) * 720f
            )
        }
    }
    /**
     * Runs from 0 to 1 once. With FastOutSlowIn easing, particles fly out fast and then slow, and
     * the fading and falling driven by t ease the same way.
     */
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(CONFETTI_DURATION_MS, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier) {
        val t = progress.value
        // At t = 1 alpha would already be 0, so drawing stops.
        if (t >= 1f) return@Canvas
        val originX = size.width / 2f
        val originY = size.height * 0.52f
        // Converts the raw speed and gravity numbers to pixels. On headers wider than 170 dp the
        // height is the smaller side, so one unit equals one dp.
        val scale = size.minDimension / 170f
        particles.forEach { p ->
            val dist = p.speed * scale * t
            val x = originX + cos(p.angle) * dist
            // Vertical spread is squashed to 72%, and a t² term adds a fall. At t = 0.5 a particle
            // sits 230 × 0.25 = 57.5 units below its straight path, and 230 units below at t = 1.
            val y = originY + sin(p.angle) * dist * 0.72f + (230f * scale) * t * t
            // Fades linearly from opaque to clear as t rises. The draw call multiplies it by 0.95,
            // so peak alpha is 0.95.
            val alpha = (1f - t).coerceIn(0f, 1f)
            // w and h are half-extents: the rectangle spans 2w by 2h centred on (x, y). A size
            // factor of 1 gives an 8 by 4 dp piece.
            val w = 4.dp.toPx() * p.sizeFactor
            val h = 2.dp.toPx() * p.sizeFactor
            // Rotating around the particle's own centre spins it in place instead of swinging it
            // around the canvas origin.
            withTransform({ rotate(p.rotation + p.spin * t, pivot = Offset(x, y)) }) {
                drawRoundRect(
                    color = p.color.copy(alpha = alpha * 0.95f),
                    topLeft = Offset(x - w, y - h),
                    size = Size(w * 2f, h * 2f),
                    cornerRadius = CornerRadius(1.5f.dp.toPx(), 1.5f.dp.toPx())
                )
            }
        }
    }
}

/**
 * A faint track up to 120 dp wide, with a fill whose width is progress times the track width.
 * Progress 0.5 in a 120 dp track fills 60 dp.
 */
@Composable
private fun CountdownBar(progress: Float) {
    val cs = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .widthIn(max = 120.dp)
            .fillMaxWidth()
            .height(2.dp)
            .clip(RoundedCornerShape(1.dp))
            .background(cs.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The fraction is clamped so the fill stays between empty and the full track width.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(cs.primary.copy(alpha = 0.55f))
        )
    }
}
