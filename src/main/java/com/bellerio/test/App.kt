/*
 * Sets up app-wide state when the process starts: onCreate stores the Application as a global
 * instance, then passes the application context to seven settings and state holders. The companion
 * object also holds one shared background coroutine scope.
 */
package com.bellerio.test

import android.app.Application
import android.content.Context
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.reminder.ReminderSettingsStore
import com.bellerio.test.service.FocusTimerState
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.utils.AmbientSound
import com.bellerio.test.utils.GreetingSettings
import com.bellerio.test.utils.SoundSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before the init calls so anything they run can already read App.instance.
        instance = this
        val context: Context = this
        SessionStore.init(context)
        SoundSettings.init(context)
        AmbientSound.init(context)
        GreetingSettings.init(context)
        ReminderSettingsStore.init(context)
        FocusTimerState.init(context)
        ActivationStore.init(context)
    }

    /**
     * appScope uses a SupervisorJob, so one failed child coroutine does not cancel the others, and
     * it runs on the IO dispatcher.
     */
    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set

        /** 全局协程作用域 */
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
