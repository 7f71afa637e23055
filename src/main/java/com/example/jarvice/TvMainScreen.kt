/*
 * Draws the TV home screen of a VPN client in Jetpack Compose. It shows a header with the title,
 * the connection status and an info bar, then a large round connect button, three navigation
 * cards, a hint line, and optional loading and error text. All data comes in as parameters, and
 * user actions go back out through the callback lambdas, so the only state kept here is focus and
 * scroll state. Sizes are picked once from the available space into three screen classes and
 * handed down to the private composables. The round button and the cards share the tvClick
 * modifier, so the remote's OK key and ordinary clicks reach the same handler.
 */
package com.example.jarvice

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jarvice.subscription.ServerInfo
import com.example.jarvice.subscription.SubscriptionOverview
import kotlinx.coroutines.delay

/**
 * Stateless entry point: the caller owns every value shown here and must recompose with new values
 * after handling a callback. The round button chooses between onConnectClick and onDisconnectClick
 * from the vpnConnected value passed in.
 */
@Composable
fun TvMainScreen(
    subscriptionUrl: String,
    overview: SubscriptionOverview?,
    servers: List<ServerInfo>,
    loading: Boolean,
    error: String,
    lastSyncText: String,
    vpnConnected: Boolean,
    selectedServerId: String,
    onServerSelect: (String) -> Unit,
    onLoadClick: () -> Unit,
    onConnectClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    onRefreshPingClick: () -> Unit,
    onCheckUpdates: () -> Unit,
    onDeleteSubscriptionClick: () -> Unit,
    onPairSubscriptionClick: () -> Unit,
    onServersClick: () -> Unit,
    onAppsClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // The accent colour is reused for the connected status text and the loading label.
    val accent = Color(0xFF00E5FF)
    // This is null when selectedServerId is empty or matches no server in the list; the header
    // then falls back to "Не выбран" and the Servers card to "Выбрать сервер".
    val selectedServer = servers.firstOrNull { it.id == selectedServerId }
    val scroll = rememberScrollState()
    // Remembered so that the same requester survives recomposition; it is attached only to the
    // round VPN button.
    val initialFocusRequester = remember { FocusRequester() }

    // При запуске ставим фокус на кнопку VPN.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition, and the short wait
        // gives the layout time to attach the requester before focus is asked for.
        delay(350)
        // runCatching keeps a failed request, for example one made on a requester not yet attached
        // to a node, from crashing the screen; focus then stays wherever the system placed it.
        runCatching { initialFocusRequester.requestFocus() }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF06111F), Color(0xFF020712)))),
    ) {
        // Размеры подбираются под три класса экрана: очень маленький, компактный и обычный.
        val verySmall = maxWidth < 1000.dp || maxHeight < 600.dp
        // Every very small screen is also compact. For example, a 1200×700 dp screen is not very
        // small (1200 ≥ 1000, 700 ≥ 600) but is compact (1200 < 1280), so it gets 30 dp side
        // padding, a 34 sp title and a 150 dp circle. A 1920×1080 screen falls through to the
        // normal sizes.
        val compact = verySmall || maxWidth < 1280.dp || maxHeight < 720.dp
        // The order of the branches matters: verySmall must be tested before compact, because
        // compact is also true for every very small screen.
        val horizontalPadding = when {
            verySmall -> 20.dp
            compact -> 30.dp
            else -> 46.dp
        }
        val verticalPadding = when {
            verySmall -> 14.dp
            compact -> 22.dp
            else -> 34.dp
        }
        val titleSize = if (verySmall) 28.sp else if (compact) 34.sp else 42.sp
        val statusSize = if (verySmall) 15.sp else if (compact) 18.sp else 21.sp
        val topPanelHeight = if (verySmall) 54.dp else if (compact) 60.dp else 72.dp
        val connectCircleSize = if (verySmall) 130.dp else if (compact) 150.dp else 190.dp
        val homeCardWidth = if (verySmall) 230.dp else if (compact) 270.dp else 330.dp
        val homeCardHeight = if (verySmall) 112.dp else if (compact) 122.dp else 132.dp

        // Padding is applied outside the scroll, and the content is kept at least 900 or 1060 dp
        // wide. On a narrower viewport the page scrolls sideways instead of squeezing the cards
        // and the info bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding)
                .horizontalScroll(rememberScrollState())
                .widthIn(min = if (verySmall) 900.dp else 1060.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Верхняя строка: слева название приложения и статус VPN, справа информационная панель.
            TvHeader(
                titleSize = titleSize,
                statusSize = statusSize,
                compact = compact,
                topPanelHeight = topPanelHeight,
                vpnConnected = vpnConnected,
                accent = accent,
                serverName = selectedServer?.name ?: "Не выбран",
                subscriptionAdded = subscriptionUrl.isNotBlank(),
                lastSyncText = lastSyncText.ifBlank { "Нет данных" },
            )

            Spacer(Modifier.height(if (verySmall) 14.dp else if (compact) 22.dp else 30.dp))
            // The same button both connects and disconnects; the branch is chosen from the
            // vpnConnected value captured in this composition.
            TvConnectCircle(
                vpnConnected = vpnConnected,
                size = connectCircleSize,
                focusRequester = initialFocusRequester,
                onClick = { if (vpnConnected) onDisconnectClick() else onConnectClick() },
            )

            Spacer(Modifier.height(if (verySmall) 16.dp else if (compact) 26.dp else 38.dp))

            // SpaceEvenly spreads the three fixed-width cards across the full content width, which
            // is at least the minimum set on the Column above.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TvHomeCard(
                    title = "Серверы",
                    subtitle = selectedServer?.name ?: "Выбрать сервер",
                    icon = "▤",
                    width = homeCardWidth,
                    height = homeCardHeight,
                    compact = compact,
                    onClick = onServersClick,
                )
                TvHomeCard(
                    title = "Приложения",
                    subtitle = "Что пускать через VPN",
                    icon = "▦",
                    width = homeCardWidth,
                    height = homeCardHeight,
                    compact = compact,
                    onClick = onAppsClick,
                )
                TvHomeCard(
                    title = "Настройки",
                    subtitle = "QR, ядро, обновления",
                    icon = "⚙",
                    width = homeCardWidth,
                    height = homeCardHeight,
                    compact = compact,
                    onClick = onSettingsClick,
                )
            }

            Spacer(Modifier.height(if (verySmall) 10.dp else 16.dp))
            // The hint is always shown, whatever the loading and error state.
            Text(
                text = "OK — подключить / отключить · стрелки — выбор меню",
                color = Color(0xFF8FA4BD),
                fontSize = if (verySmall) 13.sp else if (compact) 15.sp else 17.sp,
            )
            // Loading and error are checked separately, so both can appear at once, with the
            // loading label above the error.
            if (loading) {
                Spacer(Modifier.height(8.dp))
                Text(text = "Загрузка...", color = accent, fontSize = if (verySmall) 14.sp else 16.sp)
            }
            if (error.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // Long error messages are cut to two lines with an ellipsis so they cannot push
                // the layout off screen.
                Text(text = error, color = Color(0xFFFF7676), fontSize = if (verySmall) 13.sp else 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Lays out a fixed-width title column (230 or 300 dp) and then the info bar. Because the bar uses
 * fillMaxWidth inside a Row, it takes the width left over after the column and the spacer.
 */
@Composable
private fun TvHeader(
    titleSize: TextUnit,
    statusSize: TextUnit,
    compact: Boolean,
    topPanelHeight: Dp,
    vpnConnected: Boolean,
    accent: Color,
    serverName: String,
    subscriptionAdded: Boolean,
    lastSyncText: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.width(if (compact) 230.dp else 300.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Jarvice TV", color = Color.White, fontSize = titleSize)
            Spacer(Modifier.height(3.dp))
            Text(
                text = if (vpnConnected) "VPN подключен" else "VPN отключен",
                color = if (vpnConnected) accent else Color(0xFFFF7676),
                fontSize = statusSize,
            )
        }
        Spacer(Modifier.width(if (compact) 16.dp else 28.dp))
        TvTopInfoBar(
            serverName = serverName,
            subscriptionAdded = subscriptionAdded,
            lastSyncText = lastSyncText,
            height = topPanelHeight,
            compact = compact,
        )
    }
}

/**
 * Shows the server and subscription status, plus the last sync time on non-compact screens only.
 * In compact mode the last pair and its divider are dropped entirely, so lastSyncText is never
 * shown there.
 */
@Composable
private fun TvTopInfoBar(
    serverName: String,
    subscriptionAdded: Boolean,
    lastSyncText: String,
    height: Dp,
    compact: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().height(height),
        shape = RoundedCornerShape(if (compact) 18.dp else 26.dp),
        color = Color(0xAA0F1E34),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 16.dp else 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Value widths are fixed, so the pairs keep their positions when the text changes; a
            // long server name is cut with an ellipsis instead of pushing the other pairs aside.
            TvInfoPair("Сервер:", serverName, compact, if (compact) 230.dp else 320.dp)
            TvDivider(compact)
            TvInfoPair("Подписка:", if (subscriptionAdded) "Добавлена" else "Нет", compact, if (compact) 120.dp else 150.dp)
            if (!compact) {
                TvDivider(compact)
                TvInfoPair("Обновлено:", lastSyncText, compact, 260.dp)
            }
        }
    }
}

/**
 * Emits its label, spacer and value straight into the caller's Row without a wrapper. It therefore
 * only lays out as a horizontal pair when called inside a Row.
 */
@Composable
private fun TvInfoPair(label: String, value: String, compact: Boolean, valueWidth: Dp) {
    Text(text = label, color = Color(0xFFB8C7DA), fontSize = if (compact) 14.sp else 17.sp)
    Spacer(Modifier.width(8.dp))
    Text(text = value, color = Color.White, fontSize = if (compact) 16.sp else 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(valueWidth))
}

/**
 * Like TvInfoPair, this emits its spacer, 1 dp line and spacer directly into the enclosing Row.
 */
@Composable
private fun TvDivider(compact: Boolean) {
    Spacer(Modifier.width(if (compact) 12.dp else 18.dp))
    Box(modifier = Modifier.width(1.dp).height(if (compact) 26.dp else 34.dp).background(Color(0x3346EFFF)))
    Spacer(Modifier.width(if (compact) 12.dp else 18.dp))
}

/**
 * The focused flag is local and is set only by onFocusChanged. It drives the colours, border,
 * shadow and scale, so the button's look follows remote focus. The requester and onFocusChanged
 * come before tvClick, which ends in focusable, because both must sit ahead of the focus target
 * they act on.
 */
@Composable
private fun TvConnectCircle(
    vpnConnected: Boolean,
    size: Dp,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val borderColor = if (focused) Color.White else Color(0xFF00E5FF)
    Surface(
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                scaleX = if (focused) 1.05f else 1f
                scaleY = if (focused) 1.05f else 1f
            }
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .tvClick(onClick),
        shape = CircleShape,
        color = if (focused) Color(0xFF00E5FF) else if (vpnConnected) Color(0xFF174552) else Color(0xFF102038),
        shadowElevation = if (focused) 14.dp else 0.dp,
        border = BorderStroke(width = if (focused) 4.dp else 3.dp, color = borderColor),
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The text sizes scale with the circle's dp value. A 190 dp circle gives 34.2, 22.8
            // and about 12.35 sp; a 130 dp circle gives 23.4, 15.6 and about 8.45 sp.
            Text(text = "VPN", color = if (focused) Color.Black else Color(0xFF00E5FF), fontSize = (size.value * 0.18f).sp)
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (vpnConnected) "Отключить" else "Подключить",
                color = if (focused) Color.Black else Color.White,
                fontSize = (size.value * 0.12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (vpnConnected) "Остановить VPN" else "Запустить VPN",
                color = if (focused) Color(0xFF06111F) else Color(0xFFB8C7DA),
                fontSize = (size.value * 0.065f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Works like the round button but has no focus requester, so a card gains focus only when D-pad
 * navigation moves onto it. Focus is shown by a 4% scale, an accent fill and a white border.
 */
@Composable
private fun TvHomeCard(
    title: String,
    subtitle: String,
    icon: String,
    width: Dp,
    height: Dp,
    compact: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .width(width)
            .height(height)
            .graphicsLayer {
                scaleX = if (focused) 1.04f else 1f
                scaleY = if (focused) 1.04f else 1f
            }
            .onFocusChanged { focused = it.isFocused }
            .tvClick(onClick),
        shape = RoundedCornerShape(if (compact) 18.dp else 22.dp),
        color = if (focused) Color(0xFF00E5FF) else Color(0xFF102038),
        shadowElevation = if (focused) 12.dp else 0.dp,
        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0x2237EFFF)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The icon is a single text glyph, sized with the compact flag like the rest of the
            // card text.
            Text(text = icon, color = if (focused) Color.Black else Color(0xFF00E5FF), fontSize = if (compact) 24.sp else 30.sp)
            Spacer(Modifier.height(if (compact) 5.dp else 8.dp))
            Text(text = title, color = if (focused) Color.Black else Color.White, fontSize = if (compact) 19.sp else 23.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(text = subtitle, color = if (focused) Color(0xFF06111F) else Color(0xFFB8C7DA), fontSize = if (compact) 12.sp else 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Универсальный клик для телевизора: Enter, NumPadEnter и центральная кнопка D-pad
// обрабатываются напрямую, дополнительно работает обычный clickable.
private fun Modifier.tvClick(onClick: () -> Unit): Modifier =
    this
        .onKeyEvent { event ->
            if (
                event.type == KeyEventType.KeyDown &&
                (event.key == Key.Enter || event.key == Key.NumPadEnter || event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            ) {
                // Only KeyDown of Enter, NumPadEnter or the D-pad centre (matched through the
                // Android key code) fires the action. The D-pad centre is checked on the
                // underlying Android event rather than on a Compose key.
                onClick()
                // Returning true marks this key press as consumed so it is not passed on to outer
                // key handlers.
                true
            } else {
                // Arrow keys, KeyUp events and any other keys return false and keep travelling, so
                // focus navigation between the button and the cards still works.
                false
            }
        }
        .clickable { onClick() }
        .focusable()
