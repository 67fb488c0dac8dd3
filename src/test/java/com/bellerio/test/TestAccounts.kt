package com.bellerio.test

import backend.TestServer
import backend.UserRec
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.data.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/** An account made on the stand-in backend for a test, with its session token. */
class TestAccount(val rec: UserRec, val token: String) {
    val id: Int get() = rec.id
    val appUser: User get() = User(id = rec.id.toString(), username = rec.username, nickname = rec.nickname, email = rec.email)
}

object TestAccounts {
    private val seq = AtomicInteger()
    const val PASSWORD = "secret123"

    val backend get() = TestServer.backend

    /** A fresh account straight in the stand-in's state (unique name per call). */
    fun create(prefix: String = "user"): TestAccount = synchronized(backend) {
        val state = backend.state
        val name = "$prefix${seq.incrementAndGet()}_${System.nanoTime() % 100000}"
        val rec = UserRec(id = state.newId().toInt(), username = name, email = "$name@example.com", password = PASSWORD)
        state.users += rec
        TestAccount(rec, state.issueToken(rec))
    }

    /** Makes the app's stored session this account's, as a log-in would. */
    fun signIn(account: TestAccount) {
        SessionStore.init(App.instance)
        val store = SessionStore.current!!
        store.updateTokenInMemory(account.token)
        edit { store.save(account.token, account.appUser) }
    }

    fun signOut() {
        val store = SessionStore.current ?: return
        store.updateTokenInMemory(null)
        edit { store.clear() }
    }

    /**
     * Runs a store edit off the main thread while the main looper runs: DataStore runs each edit's
     * transform on its caller's dispatcher, so an app edit from the main thread still in flight
     * would wait forever for a main thread held by runBlocking.
     */
    private fun edit(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        UiProbe.waitUntil(message = "session store edit") { job.isCompleted }
    }
}
