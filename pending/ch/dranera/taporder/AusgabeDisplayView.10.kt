package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Slide-down toast shown while [isPresented] is true; it hides itself after 2.5 seconds. */
@Composable
internal fun DisplayLockHintToast(
    isPresented: MutableState<Boolean>
) {
    // Keyed on the flag, so setting it false cancels a pending timer, and setting it true again
    // starts a fresh 2.5 s countdown. Setting it true while already true does not restart the
    // timer.
    LaunchedEffect(isPresented.value) {
        // Hiding needs no timer; AnimatedVisibility plays the exit animation.
        if (!isPresented.value) return@LaunchedEffect
        delay(2500)
        // The 200 ms exit animation follows, so the toast is gone about 2.7 s after showing.
        isPresented.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The toast slides in from the top edge and fades in, and leaves the same way.
        AnimatedVisibility(
            visible = isPresented.value,
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 200, easing = EaseInOut),
                initialOffsetY = { -it }
            ) + fadeIn(animationSpec = tween(durationMillis = 200, easing = EaseInOut)),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 200, easing = EaseInOut),
                targetOffsetY = { -it }
            ) + fadeOut(animationSpec = tween(durationMillis = 200, easing = EaseInOut))
        ) {
            // Background comes before padding, so the padding lies inside the dark box. Width is
            // capped at 720 dp on wide screens.
            Text(
                text = AppStrings.ausgabeLockHint,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold
                ),
                textAlign = TextAlign.Center,
                color = Color.White,
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
        // Takes the remaining height below the toast.
        Spacer(modifier = Modifier.weight(1f))
    }
}
