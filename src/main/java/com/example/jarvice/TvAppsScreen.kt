/*
 * Shows a remote-friendly list of installed apps in two sections: apps whose package is in
 * selectedPackages, then all the others, each sorted by name without regard to case. Choosing a
 * row calls onToggleApp with that row's package name. The screen keeps no selection of its own, so
 * a row moves to the other section only when the caller passes a new selectedPackages. A back row
 * sits above the list and gets the first focus. Each row reacts to Enter, D-pad center and
 * ordinary clicks through tvClick.
 */
package com.example.jarvice

import android.view.KeyEvent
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.jarvice.apps.InstalledAppInfo

import kotlinx.coroutines.delay

@Composable
fun TvAppsScreen(
    apps: List<InstalledAppInfo>,
    selectedPackages: Set<String>,
    onToggleApp: (String) -> Unit,
    onBack: () -> Unit
) {
    val firstFocus = remember { FocusRequester() }
    // The back row gets this requester too, so focus is requested here after 150 ms and again by
    // TvAppRow after 300 ms; the delays give the row time to be composed and attached, which
    // requestFocus needs.
    LaunchedEffect(Unit) {
        delay(150)
        firstFocus.requestFocus()
    }

    // The two filters are exact opposites, so each app lands in exactly one section; both lists
    // are rebuilt on every recomposition.
    val selected = apps.filter { it.packageName in selectedPackages }
        .sortedBy { it.name.lowercase() }
    val others = apps.filter { it.packageName !in selectedPackages }
        .sortedBy { it.name.lowercase() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF06111F), Color(0xFF020712))
                )
            )
            .padding(horizontal = 70.dp, vertical = 42.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier) {
            Text(
                text = "Приложения через VPN",
                color = Color.White,
                fontSize = 38.sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            TvAppRow(
                title = "← Назад",
                packageName = "Главное меню",
                checked = false,
                focusRequester = firstFocus,
                onClick = onBack
            )

            Spacer(modifier = Modifier.height(16.dp))

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // With nothing selected, the selected heading is skipped entirely, while the other
                // heading always appears, even when every app is selected.
                if (selected.isNotEmpty()) {
                    item { TvAppsSectionTitle("Выбранные") }
                    // packageName serves as the lazy item key in both sections, so it must be
                    // unique across apps; LazyColumn rejects duplicate keys at runtime.
                    items(selected, key = { it.packageName }) { app ->
                        TvAppRow(
                            title = app.name,
                            packageName = app.packageName,
                            checked = true,
                            onClick = { onToggleApp(app.packageName) }
                        )
                    }
                }

                item { TvAppsSectionTitle("Остальные") }
                items(others, key = { it.packageName }) { app ->
                    TvAppRow(
                        title = app.name,
                        packageName = app.packageName,
                        checked = false,
                        onClick = { onToggleApp(app.packageName) }
                    )
                }
            }
        }
    }
}

@Composable
private fun TvAppsSectionTitle(title: String) {
    Text(
        text = title,
        color = Color(0xFF8FA4BD),
        fontSize = 20.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)
    )
}

@Composable
private fun TvAppRow(
    title: String,
    packageName: String,
    checked: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Keyed on the requester, so the effect restarts only if a different one is passed; rows
    // without a requester do nothing here.
    LaunchedEffect(focusRequester) {
        if (focusRequester != null) {
            delay(300)
            focusRequester.requestFocus()
        }
    }
    val shape = RoundedCornerShape(22.dp)

    // Focus takes priority over checked, so a focused selected row shows the cyan focus colour,
    // not the selected colour.
    val bg = when {
        focused -> Color(0xFF00E5FF)
        checked -> Color(0xFF173D4A)
        else -> Color(0xFF102038)
    }
    val elev = if (focused) 10.dp else 0.dp

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .let { m -> if (focusRequester != null) m.focusRequester(focusRequester) else m }
            .onFocusChanged { focused = it.isFocused }
            .tvClick(onClick),
        shape = shape,
        color = bg,
        shadowElevation = elev
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title shrink and end in an ellipsis, while the package label
            // beside it keeps its natural width.
            Text(
                text = if (checked) "✓ $title" else title,
                color = if (focused) Color.Black else Color.White,
                fontSize = 22.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = packageName,
                color = if (focused) Color(0xFF06111F) else Color(0xFFB8C7DA),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 20.dp)
            )
        }
    }
}

/**
 * Makes a row react to confirm keys on the remote as well as to clicks, and makes it focusable so
 * D-pad navigation can reach it.
 */
private fun Modifier.tvClick(onClick: () -> Unit): Modifier {
    return this
        .onKeyEvent {
            // Only key-down counts, so one press fires onClick once; key-up and every other key
            // return false and pass on to other handlers.
            if (it.type == KeyEventType.KeyDown) {
                val isConfirmKey =
                    it.key == Key.Enter || it.key == Key.NumPadEnter ||
                        it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                if (isConfirmKey) {
                    onClick()
                    // Returning true consumes the key, so it is not handled a second time further
                    // along.
                    true
                } else false
            } else false
        }
        .clickable { onClick() }
        .focusable()
}
