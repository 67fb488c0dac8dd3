package com.bellerio.test

import android.os.Looper
import backend.TestServer
import backend.TodoRec
import com.bellerio.test.data.model.Importance
import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.TodoSetTemplate
import com.bellerio.test.data.model.withSubTodos
import com.bellerio.test.viewmodel.TodoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** TodoViewModel against the stand-in backend: the rules and error paths its jobs rest on. */
@RunWith(AppTestRunner::class)
class TodoViewModelTest {
    private val state get() = TestServer.backend.state
    private val today = LocalDate.now()

    private fun signedIn(prefix: String): Pair<TestAccount, TodoViewModel> {
        val account = TestAccounts.create(prefix)
        TestAccounts.signIn(account)
        // The first fetch ends before the test acts, or its answer could land over what the test did.
        return account to TodoViewModel().apply { refreshTodos(account.id.toString()); UiProbe.waitUntil { !isSyncing } }
    }

    private fun todo(account: TestAccount, title: String, score: Int = 1, vararg subTodos: String) =
        TodoRec(id = state.newId().toInt(), userId = account.id, title = title, score = score).also { rec ->
            subTodos.forEachIndexed { i, s -> rec.subTodos[i] = s; rec.subTodoDone[i] = false }
            synchronized(TestServer.backend) { state.todos += rec }
        }

    /** Fetches again once no fetch runs (one made while syncing is dropped), so todos the test seeded are in. */
    private fun TodoViewModel.loaded(account: TestAccount, id: Int): Todo {
        UiProbe.waitUntil { !isSyncing }
        // A fetch started while another runs is dropped, hence the wait before it.
        refreshTodos(account.id.toString())
        UiProbe.waitUntil { todoList.any { it.id == id } }
        return todoList.first { it.id == id }
    }

    @Test
    fun addingPastTheDailyLimitShowsTheBackendsMessageAndABlankTitleAddsNothing() {
        val (account, vm) = signedIn("limit")
        // Ten records seeded straight into the backend fill the day's limit, so the view model's
        // eleventh add is the one refused.
        repeat(10) { todo(account, "第 $it 条") }
        vm.addTodo(Todo(title = "第 11 条"))
        UiProbe.waitUntil { vm.addTodoLimitMessage != null }
        assertEquals("今日待办已达上限（10 条），开通会员可添加更多", vm.addTodoLimitMessage)

        val (other, vm2) = signedIn("blank")
        vm2.addTodo(Todo(title = " "))
        vm2.addTodo(Todo(title = "有标题"))
        UiProbe.waitUntil { vm2.todoList.isNotEmpty() }
        assertEquals(listOf("有标题"), state.todos.filter { it.userId == other.id }.map { it.title })
        assertNull(vm2.addTodoLimitMessage)
    }

    @Test
    fun tickingTheLastSubTodoCompletesTheTodoAndAFailedTickRollsBack() {
        val (account, vm) = signedIn("sub")
        val rec = todo(account, "整理", 4, "书桌", "书架")
        var rewarded = 0
        vm.toggleSubTodo(vm.loaded(account, rec.id), 1, true)
        // The list shows the tick at once; the answer is awaited too, or it could land after the next tick's.
        UiProbe.waitUntil { rec.subTodoDone[0] == true && UiProbe.workDone(vm) }
        assertEquals(true, vm.todoList.single().subTodoDone1)
        assertFalse(rec.isCompleted)
        vm.toggleSubTodo(vm.todoList.single(), 2, true, onReward = { _, awarded, _ -> rewarded = awarded })
        UiProbe.waitUntil { rewarded == 4 }
        assertTrue(vm.todoList.single().isCompleted && vm.scoreFor(today) == 4)

        val gone = todo(account, "已在别处删除", 1, "一步")
        val before = vm.loaded(account, gone.id)
        synchronized(TestServer.backend) { state.todos.remove(gone) }
        var failed = false
        vm.toggleSubTodo(before, 1, true, onFailed = { failed = true })
        // The tick shows in the list before any reply arrives.
        assertEquals(true, vm.todoList.first { it.id == gone.id }.subTodoDone1)
        UiProbe.waitUntil { failed }
        // After the failure, the entry is back to exactly the value it had before the tick.
        assertEquals(before, vm.todoList.first { it.id == gone.id })
    }

    @Test
    fun uncompletingBelowTheGoalDropsTheCelebrationStillWaitingForParticles() {
        val (account, vm) = signedIn("below")
        synchronized(TestServer.backend) { state.day(account.rec).targetScore = 15 }
        val rec = todo(account, "长跑", 15)
        vm.completeTodo(vm.loaded(account, rec.id))
        UiProbe.waitUntil { vm.scoreRecordFor(today)?.isCompleted == true }
        vm.uncompleteTodo(vm.todoList.single())
        UiProbe.waitUntil { vm.scoreRecordFor(today)?.isCompleted == false }
        // Moves the main looper's clock 6 seconds on, past the wait for the particles, so a
        // celebration still queued would have shown by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(vm.showGoalCelebration)
        assertEquals(0, vm.celebrationGoalBonus)
    }

    @Test
    fun categoriesAreTrimmedAndKeptPerUser() {
        val (account, vm) = signedIn("cat")
        // Padding is trimmed, and the all-space name is not stored.
        vm.addTodoCategory("  英语 ")
        vm.addTodoCategory("   ")
        UiProbe.waitUntil { vm.todoCategories.isNotEmpty() }
        // A new view model loading from the backend gets the same list, so categories are kept on
        // the server for this user.
        val fresh = TodoViewModel().apply { refreshTodos(account.id.toString()); loadTodoCategories() }
        UiProbe.waitUntil { fresh.todoCategories.isNotEmpty() }
        assertEquals(listOf("英语"), fresh.todoCategories)
    }

    @Test
    fun aSavedTodoSetIsFoundByItsTitle() {
        val (_, vm) = signedIn("set")
        vm.saveTodoSetTemplate(withSubTodos(Todo(title = "晨读", note = "大声", importance = Importance.HIGH, score = 35, reward = "咖啡"), listOf("单词", "课文")))
        var found: TodoSetTemplate? = null
        UiProbe.waitUntil {
            // The lookup is repeated on every poll, because the save may not have reached the
            // backend when an earlier lookup ran.
            vm.lookupTodoSet("晨读") { found = it }
            UiProbe.idle()
            found != null
        }
        assertEquals(TodoSetTemplate("晨读", "大声", null, Importance.HIGH, 20, "咖啡", listOf("单词", "课文")), found)
        // Starts non-null, so reaching null proves the callback ran with no match.
        var missing: TodoSetTemplate? = found
        vm.lookupTodoSet("没有这个") { missing = it }
        UiProbe.waitUntil { missing == null }
    }
}
