// Todos, the day's goal, the daily entry reward, todo categories, todo-set templates and the
// newcomer activation reward.
//
// Rules:
// - A user may have at most DAILY_TODO_LIMIT todos due on one day (VIP_DAILY_TODO_LIMIT for VIP);
//   one more answers 409. A todo needs a title.
// - Completing a todo adds its score to today's points; un-completing takes them back. Ticking the
//   last open sub-todo completes the todo; un-ticking one of a completed todo un-completes it.
//   Editing or deleting a todo leaves the points already given.
// - The day's score is today's points (State.dayPoints). The first time it reaches the day's
//   target, GOAL_BONUS more points are given, once a day.
// - The day's target and reward may be edited TARGET_EDIT_LIMIT times a day (VIP_TARGET_EDIT_LIMIT
//   for VIP); one more answers 409.
// - The first daily entry of a day gives a lucky bonus of LUCKY_MIN..LUCKY_MAX points and, when
//   yesterday left unfinished todos, asks to move them to today.
// - Categories and todo-set templates (by title) belong to each user.
// - The newcomer activation reward is ACTIVATION_COINS coins, once per user.
package backend

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.random.Random

const val DAILY_TODO_LIMIT = 10
const val VIP_DAILY_TODO_LIMIT = 50
const val GOAL_BONUS = 10
const val TARGET_EDIT_LIMIT = 1
const val VIP_TARGET_EDIT_LIMIT = 3
const val LUCKY_MIN = 1
const val LUCKY_MAX = 10
const val ACTIVATION_COINS = 200
const val SUB_TODO_SLOTS = 30

/** Per-user categories, todo-set templates and activation claims. */
class TodoData {
    val categories = mutableMapOf<Int, MutableList<String>>()
    val sets = mutableMapOf<Pair<Int, String>, Map<String, Any?>>()
    val activationClaimed = mutableSetOf<Int>()
}

val State.todoData: TodoData get() = part { TodoData() }

/** A todo as the app's Todo reads it. */
fun todoJson(t: TodoRec): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>(
        "id" to t.id, "title" to t.title, "content" to t.content, "dueDate" to t.dueDate.toString(),
        "priority" to t.priority, "score" to t.score, "reward" to t.reward, "category" to t.category,
        "isCompleted" to t.isCompleted, "completedAt" to t.completedAt?.iso(),
    )
    for (i in 0 until SUB_TODO_SLOTS) {
        out["subTodo${i + 1}"] = t.subTodos[i]
        out["subTodoDone${i + 1}"] = t.subTodoDone[i]
    }
    return out
}

/** The user's goal for a day as the app's DailyScoreDto reads it. */
fun State.dailyScoreDto(user: UserRec, date: LocalDate = today()): Map<String, Any?> {
    val day = day(user, date)
    val current = dayPoints(user.id, date)
    return mapOf(
        "userId" to user.id, "scoreDate" to date.toString(), "currentScore" to current,
        "targetScore" to day.targetScore, "reward" to day.reward, "isCompleted" to (current >= day.targetScore),
        "targetEditCount" to day.targetEditCount, "luckyBonus" to day.luckyBonus,
        "luckyGranted" to day.luckyGranted, "goalBonus" to day.goalBonus,
    )
}

/** Gives today's goal bonus if today's score has just reached the target; answers the points given. */
fun State.checkGoal(user: UserRec): Int {
    val day = day(user)
    if (day.goalBonus > 0 || dayPoints(user.id, today()) < day.targetScore) return 0
    day.goalBonus = GOAL_BONUS
    addPoints(user, GOAL_BONUS, "goal_bonus")
    return GOAL_BONUS
}

/** "2025-11-14" or "2025-11-14T00:00:00" (what TodoRequest sends). */
private fun parseDate(text: String?): LocalDate? = text?.trim()?.takeIf { it.isNotEmpty() }?.let {
    runCatching { if (it.contains('T')) LocalDateTime.parse(it).toLocalDate() else LocalDate.parse(it) }
        .getOrElse { throw ApiError(400, "日期格式错误") }
}

private fun subTodoTitles(json: JsonObject): List<String?> = (1..SUB_TODO_SLOTS).map { n ->
    json.get("subTodo$n")?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun Backend.installTodos() {
    fun Call.todo(): TodoRec {
        val id = pathInt("id")
        return state.todos.firstOrNull { it.id == id && it.userId == user.id } ?: throw ApiError(404, "待办不存在")
    }

    fun checkDailyLimit(user: UserRec, date: LocalDate) {
        val limit = if (user.isVip) VIP_DAILY_TODO_LIMIT else DAILY_TODO_LIMIT
        if (state.todos.count { it.userId == user.id && it.dueDate == date } >= limit) {
            throw ApiError(409, if (user.isVip) "今日待办已达上限（$limit 条）" else "今日待办已达上限（$limit 条），开通会员可添加更多")
        }
    }

    /** Fills a todo from a TodoRequest body; done flags follow their sub-todo's title. */
    fun Call.fill(t: TodoRec) {
        t.title = required("title", "请输入待办标题")
        t.content = str("content").orEmpty()
        parseDate(str("dueDate"))?.let { t.dueDate = it }
        t.priority = (int("priority") ?: t.priority).coerceIn(1, 3)
        t.score = (int("score") ?: t.score).coerceAtLeast(0)
        t.reward = str("reward")?.trim()?.takeIf { it.isNotEmpty() }
        t.category = str("category")?.trim()?.takeIf { it.isNotEmpty() }
        val titles = subTodoTitles(json)
        val old = t.subTodos.zip(t.subTodoDone).toMutableList()
        for (i in 0 until SUB_TODO_SLOTS) {
            val title = titles[i]
            val match = old.indexOfFirst { it.first != null && it.first == title }
            t.subTodos[i] = title
            t.subTodoDone[i] = if (title == null) null else if (match >= 0) old.removeAt(match).second == true else false
        }
    }

    /** Completes or un-completes [t], moving its points; answers the CompleteTodoResponse. */
    fun setCompleted(user: UserRec, t: TodoRec, completed: Boolean): Map<String, Any?> {
        val level = user.level
        var awarded = 0
        var bonus = 0
        val changed = t.isCompleted != completed
        if (changed) {
            t.isCompleted = completed
            t.completedAt = if (completed) now() else null
            awarded = if (completed) t.score else -t.score
            state.addPoints(user, awarded, if (completed) "todo" else "todo_undo")
            if (completed) bonus = state.checkGoal(user)
        }
        return mapOf(
            "todo" to todoJson(t), "awardedScore" to awarded, "bonusScore" to bonus,
            "completedNow" to (changed && completed), "rewarded" to (changed && completed && t.reward != null),
            "levelUp" to (user.level > level), "user" to state.userDto(user), "dailyScore" to state.dailyScoreDto(user),
        )
    }

    get("/api/todos/my") { call ->
        val user = call.user
        state.todos.filter { it.userId == user.id }.map(::todoJson)
    }

    post("/api/todos") { call ->
        val user = call.user
        call.required("title", "请输入待办标题")
        checkDailyLimit(user, parseDate(call.str("dueDate")) ?: today())
        val t = TodoRec(id = state.newId().toInt(), userId = user.id, title = "")
        call.fill(t)
        state.todos += t
        todoJson(t)
    }

    put("/api/todos/{id}") { call ->
        val t = call.todo()
        call.required("title", "请输入待办标题")
        val date = parseDate(call.str("dueDate")) ?: t.dueDate
        if (date != t.dueDate) checkDailyLimit(call.user, date)
        call.fill(t)
        todoJson(t)
    }

    delete("/api/todos/{id}") { call ->
        state.todos.remove(call.todo())
        null
    }

    patch("/api/todos/{id}/complete") { call -> setCompleted(call.user, call.todo(), true) }

    patch("/api/todos/{id}/uncomplete") { call -> setCompleted(call.user, call.todo(), false) }

    patch("/api/todos/{id}/sub-todos/{index}") { call ->
        val t = call.todo()
        val index = call.pathInt("index")
        if (index !in 1..SUB_TODO_SLOTS || t.subTodos[index - 1] == null) throw ApiError(400, "子待办不存在")
        val done = call.bool("done") ?: throw ApiError(400, "缺少 done")
        t.subTodoDone[index - 1] = done
        val allDone = t.subTodos.indices.all { t.subTodos[it] == null || t.subTodoDone[it] == true }
        setCompleted(call.user, t, if (done) allDone || t.isCompleted else false)
    }

    post("/api/todos/move-yesterday") { call ->
        val user = call.user
        val moved = state.todos.filter { it.userId == user.id && it.dueDate == today().minusDays(1) && !it.isCompleted }
        moved.forEach { it.dueDate = today() }
        mapOf("moved" to moved.size)
    }

    get("/api/daily-score") { call ->
        state.dailyScoreDto(call.user, parseDate(call.q("date")) ?: today())
    }

    put("/api/daily-score") { call ->
        val user = call.user
        val day = state.day(user, parseDate(call.str("date")) ?: today())
        val limit = if (user.isVip) VIP_TARGET_EDIT_LIMIT else TARGET_EDIT_LIMIT
        if (day.targetEditCount >= limit) throw ApiError(409, "今日目标最多修改 $limit 次，已用完")
        val target = call.int("targetScore")
        if (target != null && target <= 0) throw ApiError(400, "目标分数需大于 0")
        target?.let { day.targetScore = it }
        call.str("reward")?.let { day.reward = it.trim() }
        day.targetEditCount++
        if (day.date == today()) state.checkGoal(user)
        state.dailyScoreDto(user, day.date)
    }

    post("/api/daily-score/daily-entry") { call ->
        val user = call.user
        val day = state.day(user)
        if (day.entryClaimed) {
            return@post mapOf(
                "gained" to day.luckyBonus, "alreadyGranted" to true, "dailyScore" to state.dailyScoreDto(user),
                "user" to state.userDto(user), "yesterdayTodos" to emptyList<Any>(), "askMove" to false,
            )
        }
        day.entryClaimed = true
        day.luckyBonus = Random.nextInt(LUCKY_MIN, LUCKY_MAX + 1)
        day.luckyGranted = true
        state.addPoints(user, day.luckyBonus, "lucky")
        state.checkGoal(user)
        val yesterday = state.todos.filter { it.userId == user.id && it.dueDate == today().minusDays(1) && !it.isCompleted }
        mapOf(
            "gained" to day.luckyBonus, "alreadyGranted" to false, "dailyScore" to state.dailyScoreDto(user),
            "user" to state.userDto(user), "yesterdayTodos" to yesterday.map(::todoJson), "askMove" to yesterday.isNotEmpty(),
        )
    }

    get("/api/users/me/todo-categories") { call -> state.todoData.categories[call.user.id].orEmpty() }

    post("/api/users/me/todo-categories") { call ->
        val list = state.todoData.categories.getOrPut(call.user.id) { mutableListOf() }
        val name = call.required("name", "请输入分类名称")
        if (name !in list) list += name
        list
    }

    get("/api/todo-sets/lookup") { call ->
        val set = state.todoData.sets[call.user.id to call.q("title").orEmpty().trim()]
        mapOf("found" to (set != null), "todoSet" to set)
    }

    post("/api/todo-sets/upsert") { call ->
        val user = call.user
        val title = call.required("title", "请输入待办标题")
        val key = user.id to title
        val set = linkedMapOf<String, Any?>(
            "id" to (state.todoData.sets[key]?.get("id") ?: state.newId().toInt()), "title" to title,
            "content" to call.str("content").orEmpty(), "category" to call.str("category"),
            "priority" to (call.int("priority") ?: 1), "score" to (call.int("score") ?: 1), "reward" to call.str("reward"),
        )
        subTodoTitles(call.json).forEachIndexed { i, s -> set["subTodo${i + 1}"] = s }
        state.todoData.sets[key] = set
        set
    }

    post("/api/activation/claim") { call ->
        val user = call.user
        if (!state.todoData.activationClaimed.add(user.id)) throw ApiError(409, "新手奖励已领取")
        state.addCoins(user, ACTIVATION_COINS, "ACTIVATION", "新手任务奖励", "完成新手任务，获得 $ACTIVATION_COINS 金币")
        mapOf("success" to true, "coins" to ACTIVATION_COINS)
    }
}
