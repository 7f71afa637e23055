/*
 * Draws a settings list for a TV remote: clickable rows grouped under section headings. Every
 * choice goes back to the caller through callbacks, and the screen keeps no settings of its own.
 * TvSettingsScreen lays out the rows, and each TvSettingsRow colors itself from its own focus
 * state and from a selected flag that the screen derives from vpnCore and autoStartEnabled. Rows
 * react to both clicks and Enter or D-pad center key presses through the tvClick modifier. Initial
 * focus goes to the back row, which is requested by the screen after 150 ms and again by the row
 * itself after 250 ms.
 */
package com.example.jarvice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jarvice.settings.UiSettingsStore
import kotlinx.coroutines.delay

/**
 * The screen is stateless. After a callback fires, the caller must recompose with new vpnCore or
 * autoStartEnabled values, or the check marks and subtitles stay as they were.
 */
@Composable
fun TvSettingsScreen(
    vpnCore: String,
    autoStartEnabled: Boolean,
    onCoreChange: (String) -> Unit,
    onAutoStartChange: (Boolean) -> Unit,
    onCheckUpdates: () -> Unit,
    onDeleteSubscription: () -> Unit,
    onPairSubscription: () -> Unit,
    onBack: () -> Unit
) {
    // The requester is remembered, so it stays the same object across recompositions, and it is
    // handed only to the back row.
    val backFocus = remember { FocusRequester() }

    // Keyed on Unit, this runs once each time the screen enters composition. The delay lets the
    // lazy list compose the back row and attach its focusRequester before focus is requested.
    LaunchedEffect(Unit) {
        delay(150)
        backFocus.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF06111F),
                        Color(0xFF020712)
                    )
                )
            )
            .padding(horizontal = 70.dp, vertical = 42.dp),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text(
                    "Настройки",
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    color = Color.White,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }

            item {
                TvSettingsRow(
                    title = "← Назад",
                    subtitle = "Главное меню",
                    selected = false,
                    focusRequester = backFocus,
                    onClick = onBack
                )
            }

            item { TvSettingsSectionTitle("Аккаунт") }

            item {
                TvSettingsRow(
                    title = "Подключить аккаунт",
                    subtitle = "Отсканируйте QR код телефоном",
                    selected = false,
                    onClick = onPairSubscription
                )
            }

            item {
                TvSettingsRow(
                    title = "Удалить подписку",
                    subtitle = "Очистить данные на ТВ",
                    selected = false,
                    onClick = onDeleteSubscription
                )
            }

            item { TvSettingsSectionTitle("Ядро VPN") }

            // Selection is an equality test against the store constants. If vpnCore matches
            // neither constant, neither core row shows a check mark.
            item {
                TvSettingsRow(
                    title = "Mihomo",
                    subtitle = "Рекомендуется для Android TV",
                    selected = vpnCore == UiSettingsStore.CORE_MIHOMO,
                    onClick = { onCoreChange(UiSettingsStore.CORE_MIHOMO) }
                )
            }

            item {
                TvSettingsRow(
                    title = "Sing-box",
                    subtitle = "Запасной режим",
                    selected = vpnCore == UiSettingsStore.CORE_SING_BOX,
                    onClick = { onCoreChange(UiSettingsStore.CORE_SING_BOX) }
                )
            }

            item { TvSettingsSectionTitle("Автоматика") }

            // The row sends the negation of the value it was last composed with. With
            // autoStartEnabled true, a press calls onAutoStartChange(false), and the subtitle
            // reads "Выключено" only after the caller recomposes.
            item {
                TvSettingsRow(
                    title = "Автозапуск при включении ТВ",
                    subtitle = if (autoStartEnabled) "Включено" else "Выключено",
                    selected = autoStartEnabled,
                    onClick = { onAutoStartChange(!autoStartEnabled) }
                )
            }

            item {
                TvSettingsRow(
                    title = "Проверить обновления",
                    subtitle = "Новая версия Jarvice TV",
                    selected = false,
                    onClick = onCheckUpdates
                )
            }
        }
    }
}

@Composable
private fun TvSettingsSectionTitle(title: String) {
    Text(
        title,
        fontSize = 24.sp,
        color = Color(0xFFB8C7DA),
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp)
    )
}

/**
 * Each row tracks its own focus. Only one row at a time should receive a non-null focusRequester,
 * or several rows will compete for initial focus.
 */
@Composable
private fun TvSettingsRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Plain per-row state set by onFocusChanged, which drives the background, shadow and text
    // colors below.
    var focused by remember { mutableStateOf(false) }

    // Keyed on the requester, so the effect runs again if a different one is passed. Rows with a
    // null requester launch nothing.
    LaunchedEffect(focusRequester) {
        if (focusRequester != null) {
            delay(250)
            focusRequester.requestFocus()
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(66.dp)
            .then(
                if (focusRequester != null) {
                    Modifier.focusRequester(focusRequester)
                } else {
                    Modifier
                }
            )
            .onFocusChanged { focused = it.isFocused }
            .tvClick(onClick),
        shape = RoundedCornerShape(22.dp),
        color = when {
            focused -> Color(0xFF00E5FF)
            selected -> Color(0xFF173D4A)
            else -> Color(0xFF102038)
        },
        shadowElevation = if (focused) 10.dp else 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all space the subtitle leaves free, so a long title is
            // cut with an ellipsis while the subtitle keeps its natural width.
            Text(
                text = if (selected) "✓ $title" else title,
                modifier = Modifier.weight(1f),
                fontSize = 22.sp,
                color = if (focused) Color.Black else Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Text(
                subtitle,
                modifier = Modifier.padding(start = 20.dp),
                fontSize = 15.sp,
                color = Color(if (focused) 0xFF06111F else 0xFFB8C7DA),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Adds key activation, click handling and focusability to a row, so the same onClick fires from a
 * remote key press or from a touch or mouse click.
 */
private fun Modifier.tvClick(onClick: () -> Unit): Modifier {
    return this
        .onKeyEvent { event ->
            // 23 is KEYCODE_DPAD_CENTER on TV remotes
            if (
                event.type == KeyEventType.KeyDown &&
                (event.key == Key.Enter || event.key == Key.NumPadEnter || event.nativeKeyEvent.keyCode == 23)
            ) {
                // Returning true marks the key event as consumed, so it goes no further.
                onClick()
                true
            } else {
                // Other keys, such as the D-pad arrows, are not consumed, which leaves them free
                // to move focus between rows.
                false
            }
        }
        .clickable { onClick() }
        .focusable()
}
