package com.example.jarvice

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Launches MainActivity as the launcher or a `jarvice://` link does. */
fun launchMain(link: String? = null): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    if (!link.isNullOrBlank()) {
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(link)
    }
    return ActivityScenario.launch(intent)
}

/** Runs the main looper (and its clock) until [until] holds; the stub server answers on real threads. */
fun ComposeTestRule.settle(timeoutMs: Long = 20_000, until: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (runCatching(until).getOrDefault(false)) return
        check(System.currentTimeMillis() < end) { "not reached; screen: ${screenTexts()}" }
        Thread.sleep(20)
    }
}

/** Runs the looper until the texts on screen stay the same for a while. */
fun ComposeTestRule.settle() {
    var last = emptyList<String>()
    var same = 0
    settle {
        val now = screenTexts()
        same = if (now == last) same + 1 else 0
        last = now
        same >= 25
    }
}

fun ComposeTestRule.hasText(text: String): Boolean = text in screenTexts()

/** Every text on screen, each window in turn, in drawing order. */
fun ComposeTestRule.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return texts
}
