/*
 * Plays a timed success animation on a white screen and then reports completion through the
 * callback. A single LaunchedEffect coroutine runs the timeline and writes Animatable and state
 * values. The Canvas layers and the Text read those values, so each change redraws them. The
 * sequence is a slow pulse, then a circle swelling while the label fades, then a checkmark drawn
 * in two strokes, then a second label. The callback fires about 5.5 seconds after the screen first
 * appears.
 */
package com.obrotro.ui.compose.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrotro.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SuccessScreen(onAnimationFinished: () -> Unit) {
    val successColor = Color(0xFF78B749)
    val backgroundColor = Color.White



    // Drawing only checks whether this is at least 2, which gates the checkmark Canvas.
    var animationPhase by remember { mutableStateOf(0) }
    var showText by remember { mutableStateOf(false) }

    // Radius multiplier shared by both circle Canvases; reading scale.value inside their draw
    // blocks makes them redraw on every animation frame.
    var scale = remember { Animatable(1f) }
    var textAlpha = remember { Animatable(1f) }
    var checkProgress by remember { mutableStateOf(0f) }
    var checkAnimatable = remember { Animatable(0f) }

    // The Unit key runs this timeline once per entry into composition; if the screen leaves
    // composition first, the coroutine is cancelled and onAnimationFinished is never called.
    LaunchedEffect(key1 = Unit) {
        // The range 0..0 runs the pulse once: 1.0 to 1.1 to 0.9 scale, 3000 ms in total.
        for (i in 0..0) {
            scale.animateTo(
                targetValue = 1.1f,
                animationSpec = tween(durationMillis = 1500, easing = LinearEasing)
            )
            scale.animateTo(
                targetValue = 0.9f,
                animationSpec = tween(durationMillis = 1500, easing = LinearEasing)
            )
        }

        animationPhase = 1
        // These two launches run side by side; the parent continues after the 500 ms delay while
        // the scale still has about 1000 ms left to reach 15.
        launch {
            scale.animateTo(
                targetValue = 15f,
                animationSpec = tween(1500, easing = LinearEasing)
            )
        }
        launch {
            textAlpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(500, easing = LinearEasing)
            )
        }

        // Matches the 500 ms text fade, so the checkmark starts when the label is invisible.
        delay(500)

        animationPhase = 2
        launch {
            checkAnimatable.animateTo(
                targetValue = 1f,
                animationSpec = tween(500, easing = LinearOutSlowInEasing)
            )
        }

        // Copies the Animatable into checkProgress about every 50 ms, so the checkmark advances in
        // roughly ten steps over the 500 ms tween rather than every frame.
        while (checkAnimatable.value < 1f) {
            checkProgress = checkAnimatable.value
            delay(50)
        }
        // The loop stops once the value reaches 1 without copying that last value, so this sets
        // the finished state explicitly.
        checkProgress = 1f

        delay(500)

        // By now the 1500 ms scale-up has roughly finished; a 15x radius (750 dp) lets the green
        // circle cover the area behind the label, which is switched to white text.
        showText = true
        delay(1000)

        onAnimationFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            Box(
                modifier = Modifier.size(100.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Shadow ring: 5 percent larger than the green circle and drawn before it, so
                    // only a thin rim shows; its translucency comes from both the 0.2 color alpha
                    // and the 0.4 draw alpha.
                    val radius = (size.minDimension / 2) * scale.value
                    drawCircle(
                        color = Color.Black.copy(alpha = 0.2f),
                        radius = radius * 1.05f,
                        center = center,
                        alpha = 0.4f
                    )
                }

                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(
                        color = successColor,
                        radius = (size.minDimension / 2) * scale.value,
                        center = center
                    )
                }

                if (animationPhase >= 2) {
                    // Points are fractions of this 80 dp canvas, which sits centred in the 100 dp
                    // box.
                    Canvas(modifier = Modifier.size(80.dp)) {
                        val startPoint = Offset(size.width * 0.25f, size.height * 0.5f)
                        val middlePoint = Offset(size.width * 0.45f, size.height * 0.7f)
                        val endPoint = Offset(size.width * 0.75f, size.height * 0.3f)

                        // The first stroke uses the full 0..1 progress, so it reaches middlePoint
                        // only when checkProgress is 1.
                        val currentPoint1 = Offset(
                            x = startPoint.x + (middlePoint.x - startPoint.x) * checkProgress,
                            y = startPoint.y + (middlePoint.y - startPoint.y) * checkProgress
                        )

                        if (checkProgress > 0.5f) {
                            // Maps progress 0.5..1 onto 0..1 for the second stroke; at 0.75,
                            // progress2 is 0.5 and the first stroke is 75 percent of the way to
                            // middlePoint.
                            val progress2 = (checkProgress - 0.5f) * 2
                            val currentPoint2 = Offset(
                                x = middlePoint.x + (endPoint.x - middlePoint.x) * progress2,
                                y = middlePoint.y + (endPoint.y - middlePoint.y) * progress2
                            )
                            drawLine(
                                color = Color.White,
                                start = startPoint,
                                end = currentPoint1,
                                strokeWidth = 8f,
                                cap = StrokeCap.Round
                            )
                            drawLine(
                                color = Color.White,
                                start = middlePoint,
                                end = currentPoint2,
                                strokeWidth = 8f,
                                cap = StrokeCap.Round
                            )
                        } else {
                            drawLine(
                                color = Color.White,
                                start = startPoint,
                                end = currentPoint1,
                                strokeWidth = 8f,
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Before showText, the sending string shows in dark gray with its alpha tied to
            // textAlpha, so it fades out in phase 1; afterwards, the finish string shows at full
            // opacity in white.
            Text(
                stringResource(if (showText == false) R.string.btn_scan_sending else R.string.btn_submit_scan_finish),
                color =  if(showText == false) Color.DarkGray.copy(alpha = textAlpha.value) else Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
        }


    }
}

@Composable
@Preview(showBackground = true)
fun PreviewSuccessScreen() {

    // The no-op callback means the preview never reacts when the timeline finishes.
    SuccessScreen(onAnimationFinished = {})
}
