package com.bellerio.test

import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.TestServer
import com.bellerio.test.widget.FocusWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start, for a person: `mvn -q test -Dtest=AppRunner -Dscript=FILE`. Starts the stand-in
 * backend in-process, points the app at it, launches MainActivity under Robolectric and follows
 * the script, one command a line:
 *
 *     show                  print the texts on screen
 *     click TEXT [#N]       click the (Nth) control that shows TEXT; a disabled one is not clicked
 *     hold TEXT             long-press what shows TEXT
 *     type FIELD TEXT       type TEXT into the field labelled FIELD (label or placeholder)
 *     back                  press back
 *     wait SECONDS          let the network, timers and the looper run
 *     shot NAME             write target/NAME.png
 *     widget                show the home-screen widget's texts
 *     widget-click ID       tap the widget's view with that id name (e.g. widget_timer_root)
 *     console LINE          run one console command of the stand-in and print its answer
 *     pick FILE             the next picker the app opens gets FILE back
 *
 * `$CODE` in a line stands for the last e-mail code the stand-in sent, `$CLIP` for the clipboard's
 * text. As the Android host it also starts the services the app asks to start, delivers due
 * alarms, brings activity starts to the running activity and answers the picker after `pick`; it
 * does the host's part and no more.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppRunner {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var widgetId = 0
    private var lastToast: String? = null
    private var pick: File? = null

    @Test
    fun run() {
        val file = System.getProperty("script")?.let(::File) ?: error("give the script with -Dscript=FILE")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        host(1000)
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").replace("\$CODE", lastCode()).replace("\$CLIP", clip())
            val activity = controller.get()
            when (cmd) {
                "show" -> println(UiProbe.texts(activity).joinToString(" | "))
                "click" -> {
                    val nth = Regex(""" #(\d+)$""").find(arg)
                    val text = nth?.let { arg.removeSuffix(it.value) } ?: arg
                    if (!UiProbe.click(activity, text, nth?.groupValues?.get(1)?.toInt() ?: 1)) println("\"$text\" is disabled")
                }
                "hold" -> UiProbe.longClick(activity, arg)
                "type" -> {
                    val (field, text) = splitField(activity, arg)
                    UiProbe.type(activity, field, text)
                }
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "wait" -> host((arg.toDouble() * 1000).toLong())
                "shot" -> {
                    val out = File(UiProbe.outDir(), "$arg.png")
                    UiProbe.screenshot(activity, out)
                    println("wrote ${out.path}")
                }
                "widget" -> println(widgetTexts(widgetView()).joinToString(" | "))
                "widget-click" -> {
                    val id = app.resources.getIdentifier(arg, "id", app.packageName)
                    widgetView().findViewById<View>(id)?.performClick() ?: println("no widget view $arg")
                }
                "console" -> println(TestServer.backend.runCommand(arg))
                "pick" -> pick = File(arg)
                else -> println("unknown command: $cmd")
            }
            host(300)
        }
        controller.pause().stop().destroy()
    }

    /** FIELD may hold spaces: the longest prefix of [arg] that is a text on screen is the field. */
    private fun splitField(activity: MainActivity, arg: String): Pair<String, String> {
        val texts = UiProbe.texts(activity).toSet()
        val words = arg.split(' ')
        for (n in words.size - 1 downTo 1) {
            val field = words.take(n).joinToString(" ")
            if (field in texts) return field to words.drop(n).joinToString(" ")
        }
        return words.first() to words.drop(1).joinToString(" ")
    }

    private fun lastCode(): String = TestServer.backend.console.let { console ->
        synchronized(console) { console.lastOrNull { it.startsWith("mail to ") }?.substringAfterLast(' ') ?: "" }
    }

    private fun clip(): String =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: ""

    /** Runs the looper for [millis] of real and looper time, doing the host's part as it goes. */
    private fun host(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            startRequestedServices()
            deliverDueAlarms()
            bringActivityStarts()
            answerPickers()
            ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let {
                lastToast = it
                println("toast: $it")
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    @Suppress("UNCHECKED_CAST")
    private fun startRequestedServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running == null) {
                val cls = Class.forName(name) as Class<Service>
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            } else {
                running.withIntent(intent).startCommand(0, 1)
            }
        }
        services.entries.removeAll { (_, c) ->
            val stopped = shadowOf(c.get()).isStoppedBySelf || shadowOf(c.get()).isForegroundStopped
            if (stopped) c.destroy()
            stopped
        }
    }

    private fun deliverDueAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis()
        for (alarm in alarms.scheduledAlarms.toList()) {
            if (alarm.triggerAtMs > now) continue
            val operation = alarm.operation ?: continue
            app.getSystemService(AlarmManager::class.java)!!.cancel(operation)
            operation.send()
        }
    }

    /** A PendingIntent or the app starting MainActivity reaches the one already running. */
    private fun bringActivityStarts() {
        val shadow = shadowOf(app)
        while (true) {
            val intent: Intent = shadow.nextStartedActivity ?: break
            if (intent.component?.className == MainActivity::class.java.name) controller.newIntent(intent)
        }
    }

    /** The system picker: the first one opened after `pick FILE` gets FILE back; others go unanswered. */
    private fun answerPickers() {
        val shadow = shadowOf(controller.get())
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            val file = pick ?: continue
            if (started.intent.action != Intent.ACTION_GET_CONTENT) continue
            pick = null
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** The widget as a launcher shows it: placed once, then redrawn by the app's updates. */
    private fun widgetView(): View {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        if (widgetId == 0) {
            widgetId = manager.createWidget(FocusWidgetProvider::class.java, R.layout.widget_focus)
            host(500)
        }
        return manager.getViewFor(widgetId)
    }

    private fun widgetTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { widgetTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
