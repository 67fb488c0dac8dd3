package com.bellerio.test

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.job
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.ContinuationInterceptor

/** Test helpers: read and drive the Compose semantics tree, without ui-test-junit4. */
object UiProbe {
    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Lets work that hops between threads and the main looper finish (DataStore runs its edits on
     * the caller's dispatcher): an edit left waiting for a looper that the next test resets would
     * block every later edit.
     */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * What AppTestRunner runs before each test. Compose's main dispatcher posts one message (and a
     * frame callback) and posts no more until that one runs. The looper reset between tests drops
     * it when work from another thread came in as the last test ended, and every later composition
     * would stall; so what it still waits for is posted again.
     */
    fun beforeTest() {
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (!(field("Main\$delegate").get(null) as Lazy<*>).isInitialized()) return
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = field("dispatchCallback").get(dispatcher)
        synchronized(field("lock").get(dispatcher)) {
            if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) Handler(Looper.getMainLooper()).post(callback as Runnable)
            if (field("scheduledFrameDispatch").getBoolean(dispatcher)) dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }
    }

    /**
     * What AppTestRunner runs after each test: [settle], then drop FileProvider's roots, which it
     * keeps in a static map while every test has a cache dir of its own.
     */
    fun afterTest() {
        settle()
        val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        synchronized(roots) { roots.clear() }
    }

    /** Whether every coroutine [vm] launched has ended, so no late answer can land over what comes next. */
    fun workDone(vm: ViewModel): Boolean = vm.viewModelScope.coroutineContext.job.children.none()

    /**
     * Runs the main looper (and lets the network and background threads work) until [condition]
     * holds; fails after [timeoutMs].
     */
    fun waitUntil(timeoutMs: Long = 8000, message: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $message")
            Thread.sleep(10)
        }
    }

    private fun roots(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<ViewRootForTest>()
        fun find(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        // Dialogs and popups live in windows of their own, so look at every window's root view.
        windowRoots(activity).forEach(::find)
        // Robolectric draws no frames, and a lazy list lays out new items only when measured.
        return out.map { it.measureAndLayoutForTest(); it.semanticsOwner.unmergedRootSemanticsNode }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(activity: Activity): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return (listOf(activity.window.decorView) + views).distinct()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots(activity).forEach(::walk)
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text, field value and content description on screen, in tree order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() }

    /** The nodes showing [text] exactly, then those showing it as a part; fails when there are none. */
    private fun matches(activity: Activity, text: String): List<List<SemanticsNode>> {
        val all = nodes(activity)
        val matches = listOf<(String) -> Boolean>({ it == text }, { it.contains(text) }).map { match ->
            all.filter { n -> n.texts().any(match) }
        }
        if (matches.all { it.isEmpty() }) throw AssertionError("no \"$text\" on screen: ${texts(activity)}")
        return matches
    }

    private fun find(activity: Activity, text: String): SemanticsNode = matches(activity, text).first { it.isNotEmpty() }.first()

    /**
     * The [nth] node (1 = the first) that takes [action] and holds, or has below it, a node showing
     * [text]: exact matches first, then a part, so a title with the same words is passed over.
     */
    private fun target(activity: Activity, text: String, nth: Int, action: SemanticsPropertyKey<*>, what: String): SemanticsNode {
        val targets = matches(activity, text).map { found ->
            found.mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { action in it.config } }.distinctBy { it.id }
        }.firstOrNull { it.isNotEmpty() } ?: throw AssertionError("\"$text\" $what")
        return targets.getOrNull(nth - 1) ?: throw AssertionError("\"$text\" #$nth: only ${targets.size} on screen")
    }

    /**
     * Clicks the [nth] clickable node that holds [text] (see [target]). A control that is disabled
     * on screen is not clicked: then it returns false.
     */
    fun click(activity: Activity, text: String, nth: Int = 1): Boolean {
        val node = target(activity, text, nth, SemanticsActions.OnClick, "is not clickable")
        if (SemanticsProperties.Disabled in node.config) return false
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
        return true
    }

    /** Long-presses the first node that holds [text] and takes a long press (e.g. copy). */
    fun longClick(activity: Activity, text: String) {
        target(activity, text, 1, SemanticsActions.OnLongClick, "takes no long press").config[SemanticsActions.OnLongClick].action?.invoke()
        idle()
    }

    /** Types into the text field whose label or placeholder is [label]. */
    fun type(activity: Activity, label: String, value: String) {
        var node: SemanticsNode? = find(activity, label)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.SetText)?.action
            ?: throw AssertionError("\"$label\" is not a text field")
        action(AnnotatedString(value))
        idle()
    }

    /** Draws the window into a bitmap and writes a PNG. */
    fun screenshot(activity: Activity, file: File): Bitmap {
        val root = activity.window.decorView
        val w = root.width.takeIf { it > 0 } ?: 360
        val h = root.height.takeIf { it > 0 } ?: 640
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }

    fun outDir(): File = File(System.getProperty("app.outputDir") ?: "target")
}
