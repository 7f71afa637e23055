/*
 * Draws a remote-controlled server picker: a heading, a back row and a lazy list of server rows,
 * all built from TvServerRow. Each row's background and text colours come from its own focus state
 * and from whether its id matches selectedServerId. Enter, numpad Enter, the D-pad center key or a
 * pointer click all run the row's onClick through tvClick. Picking a server reports its id and
 * then calls onBack, so the screen closes after every choice.
 */
package com.example.jarvice

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jarvice.subscription.ServerInfo
import kotlinx.coroutines.delay

@Composable
fun TvServersScreen(
    servers: List<ServerInfo>,
    selectedServerId: String,
    onServerSelect: (String) -> Unit,
    onBack: () -> Unit
) {
    // Remembered so the same requester survives recomposition; LaunchedEffect(Unit) runs once when
    // the screen enters composition, and the delay gives the back row time to attach this
    // requester before focus is requested.
    val backFocusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(150)
        backFocusRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF06111F), Color(0xFF020712))))
            .padding(horizontal = 70.dp, vertical = 42.dp)
    ) {
        Column {
            Text("Серверы", color = Color.White, fontSize = 38.sp)
            Spacer(Modifier.height(12.dp))
            // Never marked selected, so it shows no checkmark and no selected colour. It is the
            // only row given a requester, so it takes the initial focus; TvServerRow also requests
            // focus on it after its own 300 ms delay.
            TvServerRow(
                title = "← Назад",
                ping = "Главное меню",
                selected = false,
                focusRequester = backFocusRequester,
                onClick = onBack
            )
            Spacer(Modifier.height(16.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps each row's remembered focus state with its server when the
                // list changes, and ids must be unique. A blank ping such as "" or "  " is shown
                // as "—".
                items(servers, key = { it.id }) { server ->
                    TvServerRow(
                        title = server.name,
                        ping = server.ping.ifBlank { "—" },
                        selected = server.id == selectedServerId,
                        onClick = {
                            onServerSelect(server.id)
                            onBack()
                        }
                    )
                }
            }
        }
    }
}
@Composable
fun TvServerRow(
    title: String,
    ping: String,
    selected: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Local to each row and written only by onFocusChanged below; it drives the background, shadow
    // and text colours.
    val focused = remember { mutableStateOf(false) }
    // Re-runs if a different requester is passed in; rows without one skip the request entirely.
    LaunchedEffect(focusRequester) {
        focusRequester?.let {
            delay(300)
            it.requestFocus()
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused.value = it.isFocused }
            .tvClick(onClick),

        shape = RoundedCornerShape(22.dp),
        color = when {
            // Focus outranks selection: a row that is both focused and selected is cyan with a
            // black title, and the selected colour only shows when the row is unfocused.
            focused.value -> Color(0xFF00E5FF)
            selected -> Color(0xFF173D4A)
            else -> Color(0xFF102038)
        },
        shadowElevation = if (focused.value) 10.dp else 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (selected) "✓ $title" else title,
                modifier = Modifier.weight(1f),
                color = if (focused.value) Color.Black else Color.White,
                fontSize = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = ping,
                modifier = Modifier.padding(start = 20.dp),
                color = if (focused.value) Color(0xFF06111F) else Color(0xFFB8C7DA),
                fontSize = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Enter, numpad Enter and the D-pad center key act as a click on TV remotes
private fun Modifier.tvClick(onClick: () -> Unit): Modifier = this
    .onKeyEvent { event ->
        val isTvClick = event.type == KeyEventType.KeyDown && (
            event.key == Key.Enter ||
            event.key == Key.NumPadEnter ||
            event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER
        )
        // Returning true consumes the key press. KeyUp events and all other keys return false and
        // pass on unhandled.
        if (isTvClick) {
            onClick()
            true
        } else {
            false
        }
    }
    .clickable(onClick = onClick)
    .focusable()
