/*
 * Builds a two-step permission onboarding screen in Compose. A welcome step reveals three feature
 * cards one after another, and a permissions step shows one card per permission type with its
 * current state and a request button. The top-level view holds the step as local state and calls
 * Bind on the permission center. Bind connects the center to a system permission launcher and
 * rereads statuses each time the host resumes. All buttons go through one private styled box that
 * dims while pressed and switches to grey fill colours when disabled.
 */
package ch.dranera.taporder

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemTeal
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.tertiarySystemFill
import ch.dranera.taporder.core.ultraThinMaterial
import kotlinx.coroutines.delay

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity. Compose's
 * LocalContext can be a wrapper around the activity rather than the activity itself. Returns null
 * when the chain ends at a context that is not a wrapper, for example an application context.
 */
fun Context.findHostActivity(): Activity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        // Activity is itself a ContextWrapper, so the check has to sit inside the loop, before
        // unwrapping goes past it.
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** Binds the permission launcher to this center and refreshes statuses whenever the host resumes. */
@Composable
fun AppPermissionCenter.Bind() {
    // This is whatever Context the composition provides, possibly a wrapper, which is why
    // findHostActivity is used below instead of a cast.
    val activity = LocalContext.current
    // The launcher delivers a map of permission name to granted flag, and onRequestResult receives
    // that map unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> onRequestResult(result) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The effect is keyed on launcher and lifecycleOwner. If either changes, the old effect is
    // disposed first, which removes its observer and unbinds its lambda, and then the new one
    // binds. Plain recompositions with the same keys do not rebind.
    DisposableEffect(launcher, lifecycleOwner) {
        // The center is only attached to an activity when the context chain actually contains one;
        // otherwise binding continues without it.
        val act = activity.findHostActivity()
        if (act != null) CurrentActivityTracker.attach(act)
        // The lambda is held in a local val so the very same instance handed to bindLauncher is
        // the one later passed to unbindLauncher.
        val launch: (Array<String>) -> Unit = { perms -> launcher.launch(perms) }
        bindLauncher(launch)
        // Adding an observer to a lifecycle that is already resumed replays the events up to
        // ON_RESUME. Because of that, refreshStatuses also runs right after registration, not only
        // on later returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshStatuses()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            unbindLauncher(launch)
        }
    }
}

@Composable
fun PermissionsOnboardingView(
    permissionCenter: AppPermissionCenter,
    onContinue: () -> Unit
) {
    // The current step is held with remember, so it lasts only as long as this composition. It
    // starts on the welcome step.
    var step by remember { mutableStateOf(PermissionsOnboardingStep.welcome) }

    // The three card flags start hidden; the LaunchedEffect below switches them on in sequence.
    var showCard1 by remember { mutableStateOf(false) }
    var showCard2 by remember { mutableStateOf(false) }
    var showCard3 by remember { mutableStateOf(false) }

    // Called on every composition of this view. Repeat calls are cheap because Bind's
    // DisposableEffect only reruns when its keys change.
    with(permissionCenter) { Bind() }

    // Back is intercepted on both steps. On the permissions step it returns to welcome; on the
    // welcome step the handler does nothing, so the system back action is consumed there too.
    BackHandler {
        if (step == PermissionsOnboardingStep.permissions) {
            step = PermissionsOnboardingStep.welcome
        }
    }

    // Staggered reveal of the welcome cards.
    LaunchedEffect(Unit) {
        // Reads permission statuses once when the screen first appears, in addition to the
        // refreshes triggered by resume events.
        permissionCenter.refreshStatuses()
        // With key Unit this block runs once per entry into composition. Resetting the flags first
        // makes the sequence always start from hidden cards.
        showCard1 = false
        showCard2 = false
        showCard3 = false
        // Timeline: card 1 appears at 300 ms, card 2 at 500 ms and card 3 at 700 ms. Each runs a
        // 500 ms enter animation, so the last one settles at about 1200 ms.
        delay(300)
        showCard1 = true
        delay(200)
        showCard2 = true
        delay(200)
        showCard3 = true
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The test is against welcome, so any step value other than welcome renders the
        // permissions screen.
        if (step != PermissionsOnboardingStep.welcome) {
            OnboardingPermissionsStep(
                permissionCenter = permissionCenter,
                onContinue = onContinue,
                onBack = { step = PermissionsOnboardingStep.welcome }
            )
        } else {
            OnboardingWelcomeStep(
                showCard1 = showCard1,
                showCard2 = showCard2,
                showCard3 = showCard3,
                onNext = { step = PermissionsOnboardingStep.permissions }
            )
        }
    }
}

// MARK: - Step 1 (Welcome)

@Composable
fun OnboardingWelcomeStep(
    showCard1: Boolean,
    showCard2: Boolean,
    showCard3: Boolean,
    onNext: () -> Unit
) {
    // Two backgrounds are stacked: the opaque system background first, then a gradient at 0.7 and
    // 0.6 alpha over it, so the base colour shows through. Offset.Infinite as the end point makes
    // the gradient run from the top-left corner to the bottom-right corner of the box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.systemGreen.copy(alpha = 0.7f),
                        Color.systemTeal.copy(alpha = 0.6f)
                    ),
                    start = Offset.Zero,
                    end = Offset.Infinite
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed gap below the status bar inset, which statusBarsPadding on the parent column
            // already adds.
            Spacer(Modifier.height(44.dp))

            // Modifier order matters here. Weight gives the card all the height left after the
            // spacer and footer, and the padding keeps the shadow inside the screen edge. The
            // shadow is not clipped, so it is drawn outside the rounded shape. The clip then
            // rounds the white background, and scrolling is applied inside the clip so content
            // scrolls beneath the rounded corners.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(24.dp),
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = 0.1f),
                        spotColor = Color.Black.copy(alpha = 0.1f)
                    )
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .verticalScroll(rememberScrollState())
            ) {
                // Spaces the header block and the card list 24 dp apart, centred horizontally.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Column(
                        modifier = Modifier.padding(top = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        SymbolIcon(
                            "star.fill",
                            size = 48.dp,
                            tint = Color.systemGreen
                        )
                        Text(
                            "Einweisung",
                            color = Color.Black,
                            textAlign = TextAlign.Center,
                            style = AppFont.system(32, FontWeight.Bold, rounded = true)
                        )
                        Text(
                            "In nur zwei Schritten bereit",
                            color = Color.Black.copy(alpha = 0.6f),
                            textAlign = TextAlign.Center,
                            style = AppFont.subheadline
                        )
                    }

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // All three cards share one spec: scale and fade combined, each lasting
                        // 500 ms with EaseInOut. Only the flag that drives each card differs,
                        // which produces the stagger.
                        AnimatedVisibility(
                            visible = showCard1,
                            enter = scaleIn(tween(500, easing = EaseInOut)) + fadeIn(tween(500, easing = EaseInOut)),
                            exit = scaleOut(tween(500, easing = EaseInOut)) + fadeOut(tween(500, easing = EaseInOut))
                        ) {
                            OnboardingFeatureCard(
                                icon = "person.2.circle.fill",
                                title = "welcome.card1.title".lang(),
                                text = "welcome.card1.message".lang()
                            )
                        }
                        AnimatedVisibility(
                            visible = showCard2,
                            enter = scaleIn(tween(500, easing = EaseInOut)) + fadeIn(tween(500, easing = EaseInOut)),
                            exit = scaleOut(tween(500, easing = EaseInOut)) + fadeOut(tween(500, easing = EaseInOut))
                        ) {
                            OnboardingFeatureCard(
                                icon = "gearshape.2.fill",
                                title = "welcome.card2.title".lang(),
                                text = "welcome.card2.message".lang()
                            )
                        }
                        AnimatedVisibility(
                            visible = showCard3,
                            enter = scaleIn(tween(500, easing = EaseInOut)) + fadeIn(tween(500, easing = EaseInOut)),
                            exit = scaleOut(tween(500, easing = EaseInOut)) + fadeOut(tween(500, easing = EaseInOut))
                        ) {
                            OnboardingFeatureCard(
                                icon = "wifi.circle.fill",
                                title = "welcome.card3.title".lang(),
                                text = "welcome.card3.message".lang()
                            )
                        }
                    }
                }
            }

            // The footer sits outside the weighted scroll area, so the Next button stays pinned at
            // the bottom. navigationBarsPadding comes after the background, so the translucent
            // fill extends under the navigation bar inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.ultraThinMaterial)
                    .padding(16.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only changes the step; nothing about permissions is requested here.
                OnboardingProminentButton(onClick = onNext) {
                    Text("welcome.next".lang())
                }
            }
        }
    }
}

// MARK: - Step 2 (Permissions)

@Composable
fun OnboardingPermissionsStep(
    permissionCenter: AppPermissionCenter,
    onContinue: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.systemBackground)
            .statusBarsPadding()
    ) {
        Spacer(Modifier.height(44.dp))

        // Weight fills the space between the top spacer and the footer. Scrolling is applied
        // before padding, so the 16 dp padding scrolls along with the content instead of staying
        // fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "Berechtigungen",
                modifier = Modifier.padding(top = 8.dp),
                style = AppFont.largeTitle.bold()
            )
            Text(
                "Bitte aktiviere die benoetigten Zugriffe. So funktioniert die App zuverlaessig vom ersten Moment an.",
                color = Color.secondaryLabel,
                style = AppFont.subheadline
            )

            // One card per entry of allCases, shown in that order.
            for (type in AppPermissionCenter.PermissionType.allCases) {
                OnboardingPermissionCard(permissionCenter, type)
            }

            // Asks the center for every permission in one request; the per-type cards below
            // reflect the outcome once statuses are refreshed.
            OnboardingProminentButton(
                onClick = { permissionCenter.requestAllPermissions() },
                modifier = Modifier.padding(top = 4.dp)
            ) {
                Text("permissions.request_all".lang())
            }
        }

        // Footer buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.ultraThinMaterial)
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Continue does not depend on any permission state and can be pressed even when
            // nothing has been granted.
            OnboardingProminentButton(onClick = onContinue) {
                Text("permissions.next".lang())
            }
            // fillWidth false lets the back button wrap its label, and the column's centred
            // alignment then places it in the middle.
            OnboardingBorderedButton(onClick = onBack, fillWidth = false) {
                Text("permissions.back".lang())
            }
            Text(
                "Du kannst spaeter alles in den Android-Einstellungen anpassen.",
                color = Color.secondaryLabel,
                textAlign = TextAlign.Center,
                style = AppFont.footnote
            )
        }
    }
}

/**
 * Rounded secondary-background panel with a headline title over secondary-coloured body text.
 */
@Composable
fun OnboardingInfoCard(title: String, text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.secondarySystemBackground)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, style = AppFont.headline)
        Text(text, color = Color.secondaryLabel, style = AppFont.subheadline)
    }
}

/**
 * The icon sits in a fixed 40 dp box so titles line up across cards whatever the glyph width. The
 * trailing weighted spacer takes up any leftover row width.
 */
@Composable
fun OnboardingFeatureCard(icon: String, title: String, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.width(40.dp),
            contentAlignment = Alignment.Center
        ) {
            SymbolIcon(
                icon,
                size = 22.dp,
                tint = Color.systemGreen
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = AppFont.subheadline.weight(FontWeight.SemiBold))
            Text(text, color = Color.secondaryLabel, style = AppFont.footnote)
        }
        Spacer(Modifier.weight(1f))
    }
}

@Composable
fun OnboardingPermissionCard(
    permissionCenter: AppPermissionCenter,
    type: AppPermissionCenter.PermissionType
) {
    // This single state value drives the badge text and colour, the button's label and whether the
    // button is enabled.
    val state = permissionCenter.state(type)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.secondarySystemBackground)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(type.title, style = AppFont.headline)
            Spacer(Modifier.weight(1f))
            // Pill badge: the state colour at 16% alpha behind text in the full state colour.
            Text(
                state.label,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(state.color.copy(alpha = 0.16f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = state.color,
                style = AppFont.caption.weight(FontWeight.SemiBold)
            )
        }
        Text(type.purpose, style = AppFont.subheadline)
        Text(
            "Wenn deaktiviert: ${type.consequenceWhenDisabled}",
            color = Color.secondaryLabel,
            style = AppFont.footnote
        )
        // The button is disabled only for authorized. Its label comes from onboardingActionTitle,
        // but the click always calls requestPermission(type), so how denied or restricted types
        // are handled is left to the center.
        OnboardingBorderedButton(
            onClick = { permissionCenter.requestPermission(type) },
            enabled = state != AppPermissionCenter.PermissionState.authorized,
            labelVerticalPadding = 10.dp
        ) {
            Text(
                onboardingActionTitle(state),
                style = AppFont.subheadline.weight(FontWeight.SemiBold)
            )
        }
    }
}

/**
 * Exhaustive when with no else branch, so adding a PermissionState value stops this from compiling
 * until it is mapped. Denied and restricted share the settings label; notDetermined and unknown
 * share the allow label.
 */
fun onboardingActionTitle(state: AppPermissionCenter.PermissionState): String =
    when (state) {
        AppPermissionCenter.PermissionState.authorized -> "Bereits aktiv"
        AppPermissionCenter.PermissionState.denied,
        AppPermissionCenter.PermissionState.restricted -> "In Einstellungen \u00f6ffnen"
        AppPermissionCenter.PermissionState.notDetermined,
        AppPermissionCenter.PermissionState.unknown -> "Jetzt erlauben"
    }

/**
 * Full-width button with a solid accent fill and white content. With the default of 14 dp, the
 * total vertical padding is 7 + 14 = 21 dp.
 */
@Composable
fun OnboardingProminentButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    labelVerticalPadding: Dp = 14.dp,
    content: @Composable () -> Unit
) {
    IosBorderedStyleButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        container = Color.accentColor,
        contentColor = Color.White,
        labelVerticalPadding = labelVerticalPadding,
        content = content
    )
}

/**
 * Tinted variant using 15% accent fill and accent-coloured content. The default extra padding of 0
 * leaves 7 dp vertically; the permission card passes 10 dp, which gives 17 dp.
 */
@Composable
fun OnboardingBorderedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fillWidth: Boolean = true,
    labelVerticalPadding: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    IosBorderedStyleButton(
        onClick = onClick,
        modifier = if (fillWidth) modifier.fillMaxWidth() else modifier,
        enabled = enabled,
        container = Color.accentColor.copy(alpha = 0.15f),
        contentColor = Color.accentColor,
        labelVerticalPadding = labelVerticalPadding,
        content = content
    )
}

/**
 * Shared implementation behind both public buttons. Enabled decides the colours, the pressed
 * dimming and whether clicks are accepted.
 */
@Composable
private fun IosBorderedStyleButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    container: Color,
    contentColor: Color,
    labelVerticalPadding: Dp,
    content: @Composable () -> Unit
) {
    // The interaction source is remembered so the pressed state survives recomposition. The same
    // source is passed to clickable below, which is what makes isPressed reflect real touches.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // When disabled, the caller's colours are replaced by the tertiary fill and label colours,
    // whatever container and contentColor were passed.
    val background = if (enabled) container else Color.tertiarySystemFill
    val foreground = if (enabled) contentColor else Color.tertiaryLabel

    // Press feedback is only the 0.75 alpha, and only while enabled, because indication is null
    // and no ripple is drawn. Padding comes last, so the whole padded area is tinted and
    // clickable; vertical padding is 7 dp plus labelVerticalPadding.
    Box(
        modifier = modifier
            .alpha(if (isPressed && enabled) 0.75f else 1f)
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 7.dp + labelVerticalPadding),
        contentAlignment = Alignment.Center
    ) {
        // Text inside content that sets no colour of its own falls back to LocalContentColor, so
        // labels pick up the enabled or disabled foreground automatically.
        CompositionLocalProvider(LocalContentColor provides foreground) {
            content()
        }
    }
}
