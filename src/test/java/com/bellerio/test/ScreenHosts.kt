package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.bellerio.test.ui.theme.TestTheme
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Screens hosted in test activities; [close] ends them (their effects and polls stop), so no later test inherits them. */
class ScreenHosts {
    private val hosts = mutableListOf<ActivityController<ComponentActivity>>()

    fun host(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).also { hosts += it }.setup().get().also {
            it.setContent { TestTheme { content() } }
            UiProbe.idle()
        }

    fun close() {
        hosts.forEach { it.pause().stop().destroy() }
        UiProbe.idle()
    }
}
