// Study rooms: the lobby (official rooms and rooms users create), seats with a goal, greetings,
// reports, invites and the room ranking; and the exam countdowns the lobby shows.
//
// Rules:
// - OFFICIAL_ROOMS are open from the start (owner id 0, type PUBLIC, OFFICIAL_CAPACITY seats). A
//   user owns at most one open room (type PRIVATE): a name of 1..ROOM_NAME_MAX characters,
//   ROOM_CAPACITY_MIN..ROOM_CAPACITY_MAX seats, a style of ROOM_STYLES (VIP_STYLES for VIPs only),
//   an optional password and at most ROOM_TAGS_MAX tags.
// - Entering (verify-password) and taking a seat need the room's password when it has one, except
//   for its owner. Penalties (Penalties.kt): ROOM_ENTER bars entering and seats, ROOM_CREATE
//   creating, ROOM_GREET greeting.
// - A user sits on one seat in one room at a time, with a goal: DURATION (minutes), POINTS (a
//   target) or OPEN. The sitting is a focus record of type "study_room".
// - Every full SLOT_MINUTES of a sitting settles a slot worth SLOT_BASE_POINTS plus
//   SLOT_PER_COMPANION for each other person seated, at most SLOT_MAX_POINTS, times the user's
//   active boost card multiplier (Mall.kt), rounded. The points go to the ledger, to the room's
//   total and to the user's score in the room. Settling happens whenever the room is asked about.
// - A goal is done when its minutes (DURATION) or its points (POINTS, counted from when the goal was
//   set) are reached; OPEN has no end. Leaving before the goal is done takes back
//   LEAVE_PENALTY_PERCENT % of the sitting's points; leaving OPEN before OPEN_SAFE_MINUTES takes
//   back all of them.
// - Seat switches per sitting: SWITCHES_VIP for VIPs, SWITCHES_FREE otherwise.
// - Greetings: 1..GREETING_MAX characters, only while seated, GREETS_PER_SITTING a sitting and
//   GREETS_PER_DAY a day; the room sees them for GREETING_KEEP_SECONDS.
// - Only the owner closes a room, once nobody else is seated, and gets OWNER_REWARD_PERCENT % of the
//   room's total. A closed room answers 404.
// - An invite is a chat message of type INVITE to a friend, with extra {"roomId":N}.
// - Exams: each of EXAMS is counted down to its next date; under EXAM_URGENT_DAYS it is urgent.
// - The online total (Focus tab) is everyone seated in any room.
package backend

import java.time.LocalDateTime
import java.time.MonthDay
import java.time.ZoneId
import java.time.temporal.ChronoUnit

val OFFICIAL_ROOMS = listOf("官方自习室 · 晨读" to "MINT", "官方自习室 · 夜读" to "NIGHT")
const val OFFICIAL_CAPACITY = 12
const val ROOM_NAME_MAX = 12
const val ROOM_CAPACITY_MIN = 2
const val ROOM_CAPACITY_MAX = 12
const val ROOM_TAGS_MAX = 3
val ROOM_STYLES = setOf("WOOD", "MINT", "SAKURA", "NEON", "CLOUD", "NIGHT", "BAMBOO")
val VIP_STYLES = setOf("NEON", "CLOUD", "NIGHT", "BAMBOO")
const val SLOT_MINUTES = 5
const val SLOT_BASE_POINTS = 5
const val SLOT_PER_COMPANION = 1
const val SLOT_MAX_POINTS = 10
const val LEAVE_PENALTY_PERCENT = 20
const val OPEN_SAFE_MINUTES = 10
const val SWITCHES_VIP = 3
const val SWITCHES_FREE = 1
const val GREETING_MAX = 10
const val GREETS_PER_SITTING = 3
const val GREETS_PER_DAY = 10
const val GREETING_KEEP_SECONDS = 30L
const val OWNER_REWARD_PERCENT = 5
val EXAMS = listOf("高考" to MonthDay.of(6, 7), "英语四六级" to MonthDay.of(12, 13), "考研初试" to MonthDay.of(12, 20))
const val EXAM_URGENT_DAYS = 30

class RoomRec(
    val id: Long, val ownerId: Int, val name: String, val tagline: String, val style: String, val capacity: Int,
    val password: String?, val tags: List<String>, val roomType: String, val createdAt: LocalDateTime = now(),
) {
    var open = true
    var totalScore = 0
    var lastActiveAt: LocalDateTime = createdAt
}

/** One user on one seat; [joinAt] and [goalStartAt] are vars so a test can move them back. */
class SeatRec(val roomId: Long, val userId: Int, var seatNo: Int, val todoIds: List<Long>, val focus: FocusRec, var switchesLeft: Int) {
    var joinAt: LocalDateTime = focus.startTime
    var goalType = "DURATION"
    var durationMinutes = 0
    var targetPoints = 0
    var goalStartAt: LocalDateTime = joinAt
    var goalStartEarned = 0
    var settledSlots = 0
    var earned = 0
    var greetsLeft = GREETS_PER_SITTING
}

class GreetingRec(val roomId: Long, val userId: Int, val content: String, val sentAt: LocalDateTime = now())

class RoomReportRec(val id: Long, val roomId: Long, val fromId: Int, val targetId: Int, val reason: String, val greetings: List<String>)

class StudyRoomData {
    val rooms = mutableListOf<RoomRec>()
    val seats = mutableListOf<SeatRec>()
    val greetings = mutableListOf<GreetingRec>()
    val reports = mutableListOf<RoomReportRec>()
    /** (room id, user id) → points earned there and seconds sat there, over all sittings. */
    val scores = mutableMapOf<Pair<Long, Int>, IntArray>()

    fun seatOf(userId: Int): SeatRec? = seats.firstOrNull { it.userId == userId }
    fun seated(roomId: Long): List<SeatRec> = seats.filter { it.roomId == roomId }
}

val State.studyRooms: StudyRoomData get() = part { StudyRoomData() }

private fun LocalDateTime.millis(): Long = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
private fun secondsSince(t: LocalDateTime): Long = ChronoUnit.SECONDS.between(t, now()).coerceAtLeast(0)

private fun slotPoints(headcount: Int): Int = (SLOT_BASE_POINTS + SLOT_PER_COMPANION * (headcount - 1)).coerceIn(0, SLOT_MAX_POINTS)

private fun SeatRec.goalDone(): Boolean = when (goalType) {
    "DURATION" -> secondsSince(goalStartAt) >= durationMinutes * 60L
    "POINTS" -> earned - goalStartEarned >= targetPoints
    else -> false
}

internal fun Backend.installStudyRooms() {
    val data = state.studyRooms
    val social = state.friends
    OFFICIAL_ROOMS.forEach { (name, style) ->
        val room = RoomRec(state.newId(), 0, name, "安静专注，一起进步", style, OFFICIAL_CAPACITY, null, listOf("官方"), "PUBLIC")
        data.rooms += room
        social.roomNames[room.id] = room.name
    }

    fun room(call: Call): RoomRec =
        data.rooms.firstOrNull { it.id == call.pathLong("id") && it.open } ?: throw ApiError(404, "自习室不存在或已关闭")

    fun barred(user: UserRec, type: String) {
        if (state.activePenalties(user).any { it.type == type }) throw ApiError(403, "你已被${PENALTY_TYPES.getValue(type)}")
    }

    fun checkPassword(room: RoomRec, user: UserRec, password: String?) {
        if (room.password != null && room.ownerId != user.id && room.password != password?.trim()) throw ApiError(403, "密码错误")
    }

    /** The goal a request asks for: its type, minutes (DURATION) and target points (POINTS). */
    fun goal(call: Call): Triple<String, Int, Int> {
        val type = call.str("goalType") ?: "DURATION"
        val minutes = call.int("durationMinutes") ?: 0
        val target = call.int("targetPoints") ?: 0
        return when (type) {
            "DURATION" -> if (minutes > 0) Triple(type, minutes, 0) else throw ApiError(400, "请选择自习时长")
            "POINTS" -> if (target > 0) Triple(type, 0, target) else throw ApiError(400, "请选择目标积分")
            "OPEN" -> Triple(type, 0, 0)
            else -> throw ApiError(400, "没有这种目标")
        }
    }

    fun seatIn(room: RoomRec, user: UserRec): SeatRec =
        data.seatOf(user.id)?.takeIf { it.roomId == room.id } ?: throw ApiError(400, "你还没有入座")

    /** Settles every full slot of the room's sittings (see the rules). */
    fun settle(room: RoomRec) {
        val seated = data.seated(room.id)
        for (seat in seated) {
            val user = state.user(seat.userId) ?: continue
            val due = (secondsSince(seat.joinAt) / (SLOT_MINUTES * 60)).toInt()
            while (seat.settledSlots < due) {
                seat.settledSlots++
                val points = Math.round(slotPoints(seated.size) * state.boostMultiplier(user)).toInt()
                seat.earned += points
                room.totalScore += points
                data.scores.getOrPut(room.id to user.id) { IntArray(2) }[0] += points
                state.addPoints(user, points, "study_room")
            }
            seat.focus.elapsedSeconds = secondsSince(seat.joinAt).toInt()
            seat.focus.earnedScore = seat.earned
        }
    }

    /** Ends a sitting; with [penalize] an unfinished goal costs points (see the rules). */
    fun leave(seat: SeatRec, penalize: Boolean): Map<String, Any?> {
        val user = state.user(seat.userId)!!
        val done = seat.goalDone()
        val penalty = when {
            !penalize || done -> 0
            seat.goalType == "OPEN" -> if (secondsSince(seat.joinAt) < OPEN_SAFE_MINUTES * 60L) seat.earned else 0
            else -> seat.earned * LEAVE_PENALTY_PERCENT / 100
        }
        if (penalty > 0) {
            state.addPoints(user, -penalty, "study_room_penalty")
            data.scores.getValue(seat.roomId to user.id)[0] -= penalty
            data.rooms.first { it.id == seat.roomId }.totalScore -= penalty
        }
        data.scores.getOrPut(seat.roomId to user.id) { IntArray(2) }[1] += secondsSince(seat.joinAt).toInt()
        seat.focus.endTime = now()
        seat.focus.earnedScore = seat.earned - penalty
        data.seats.remove(seat)
        social.inRoom.remove(user.id)
        return mapOf("earnedPoints" to seat.earned - penalty, "penaltyPoints" to penalty, "goalCompleted" to done)
    }

    fun roomDto(room: RoomRec): Map<String, Any?> = mapOf(
        "id" to room.id, "ownerId" to room.ownerId.toLong(), "ownerName" to (state.user(room.ownerId)?.nickname ?: "官方"),
        "name" to room.name, "tagline" to room.tagline, "style" to room.style, "capacity" to room.capacity,
        "onlineCount" to data.seated(room.id).size, "totalScore" to room.totalScore,
        "status" to if (room.open) "OPEN" else "CLOSED", "lastActiveAt" to room.lastActiveAt.iso(),
        "createdAt" to room.createdAt.iso(), "roomType" to room.roomType, "tags" to room.tags,
        "hasPassword" to (room.password != null), "expireAt" to null, "paused" to false,
    )

    fun snapshot(room: RoomRec, me: UserRec): Map<String, Any?> {
        settle(room)
        val seated = data.seated(room.id).sortedBy { it.seatNo }
        val mine = seated.firstOrNull { it.userId == me.id }
        val greetedToday = data.greetings.count { it.userId == me.id && it.sentAt.toLocalDate() == today() }
        val nextSlot = mine?.let { SLOT_MINUTES * 60L - secondsSince(it.joinAt) % (SLOT_MINUTES * 60L) }
        val pairs = seated.flatMapIndexed { i, a ->
            seated.drop(i + 1).filter { social.areFriends(a.userId, it.userId) }
                .map { b -> mapOf("userAId" to a.userId.toLong(), "userBId" to b.userId.toLong()) }
        }
        val seatDtos = seated.map { s ->
            val u = state.user(s.userId)
            mapOf(
                "seatNo" to s.seatNo, "userId" to s.userId.toLong(), "nickname" to u?.nickname, "avatarUrl" to u?.avatarUrl,
                "durationMinutes" to s.durationMinutes, "goalType" to s.goalType, "targetPoints" to s.targetPoints,
                "joinAtMillis" to s.joinAt.millis(), "earnedPoints" to s.earned, "learnedMinutes" to secondsSince(s.joinAt) / 60,
            )
        }
        return mapOf(
            "room" to roomDto(room), "seats" to seatDtos, "mySeatNo" to mine?.seatNo, "onlineCount" to seated.size,
            "slotRemainingSeconds" to nextSlot, "slotHeadcount" to seated.size, "slotScore" to slotPoints(seated.size),
            "studyRemainingSeconds" to mine?.takeIf { it.goalType == "DURATION" }
                ?.let { (it.durationMinutes * 60L - secondsSince(it.goalStartAt)).coerceAtLeast(0) },
            "myGoalType" to mine?.goalType, "myDurationMinutes" to mine?.durationMinutes, "myTargetPoints" to mine?.targetPoints,
            "myEarnedPoints" to (mine?.earned ?: 0), "myGoalStartEarnedPoints" to (mine?.goalStartEarned ?: 0),
            "myGoalStartMillis" to mine?.goalStartAt?.millis(), "myRoomScore" to (data.scores[room.id to me.id]?.get(0) ?: 0),
            "myTodoIds" to (mine?.todoIds ?: emptyList<Long>()),
            "canCloseRoom" to (room.ownerId == me.id && seated.all { it.userId == me.id }),
            "learnedMinutes" to (mine?.let { secondsSince(it.joinAt) / 60 } ?: 0), "nextSettleSeconds" to nextSlot,
            "members" to seatDtos.map { it.filterKeys { k -> k in setOf("userId", "nickname", "avatarUrl", "seatNo", "durationMinutes", "learnedMinutes") } },
            "greetings" to data.greetings.filter { it.roomId == room.id && secondsSince(it.sentAt) <= GREETING_KEEP_SECONDS }.map {
                mapOf("userId" to it.userId.toLong(), "nickname" to state.user(it.userId)?.nickname, "content" to it.content, "sentAtMillis" to it.sentAt.millis())
            },
            "myGreeted" to (mine != null && mine.greetsLeft < GREETS_PER_SITTING), "myGreetRemaining" to mine?.greetsLeft,
            "mySwitchRemaining" to mine?.switchesLeft, "myDailyGreetRemaining" to (GREETS_PER_DAY - greetedToday).coerceAtLeast(0),
            "friendPairs" to pairs, "roomTotalScore" to room.totalScore,
        )
    }

    get("/api/studyroom/lobby") { call ->
        call.user
        // 官方房间在前（按开设顺序），其余最新的在前
        data.rooms.filter { it.open }
            .sortedWith(compareBy<RoomRec> { it.ownerId != 0 }.thenBy { if (it.ownerId == 0) it.id else -it.id }).map(::roomDto)
    }

    get("/api/studyroom/online-total") { _ -> mapOf("onlineTotal" to data.seats.size) }

    get("/api/studyroom/my") { call ->
        val me = call.user
        data.rooms.firstOrNull { it.open && it.ownerId == me.id }?.let(::roomDto) ?: throw ApiError(404, "你还没有创建自习室")
    }

    get("/api/exam/upcoming") { _ ->
        EXAMS.map { (name, day) ->
            val date = day.atYear(today().year).let { if (it.isBefore(today())) day.atYear(today().year + 1) else it }
            val left = ChronoUnit.DAYS.between(today(), date)
            Triple(name, date, left)
        }.sortedBy { it.third }.mapIndexed { i, (name, date, left) ->
            mapOf("id" to i + 1, "name" to name, "examDate" to date.toString(), "daysLeft" to left, "isUrgent" to (left < EXAM_URGENT_DAYS))
        }
    }

    post("/api/studyroom") { call ->
        val me = call.user
        barred(me, "ROOM_CREATE")
        val name = call.required("name", "请填写自习室名称")
        if (name.length > ROOM_NAME_MAX) throw ApiError(400, "名称最多 $ROOM_NAME_MAX 个字")
        val style = call.str("style") ?: "WOOD"
        if (style !in ROOM_STYLES) throw ApiError(400, "没有这种风格")
        if (style in VIP_STYLES && !me.isVip) throw ApiError(403, "该风格为会员专属")
        val capacity = call.int("capacity") ?: 5
        if (capacity !in ROOM_CAPACITY_MIN..ROOM_CAPACITY_MAX) throw ApiError(400, "座位数需在 $ROOM_CAPACITY_MIN~$ROOM_CAPACITY_MAX 之间")
        if (data.rooms.any { it.open && it.ownerId == me.id }) throw ApiError(409, "你已经有一间自习室了")
        val tags = call.element("tags")?.asJsonArray?.map { it.asString.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        if (tags.size > ROOM_TAGS_MAX) throw ApiError(400, "标签最多 $ROOM_TAGS_MAX 个")
        val room = RoomRec(
            state.newId(), me.id, name, call.str("tagline")?.trim().orEmpty(), style, capacity,
            call.str("password")?.trim()?.ifEmpty { null }, tags, "PRIVATE",
        )
        data.rooms += room
        social.roomNames[room.id] = room.name
        roomDto(room)
    }

    post("/api/studyroom/{id}/verify-password") { call ->
        val me = call.user
        val room = room(call)
        barred(me, "ROOM_ENTER")
        checkPassword(room, me, call.str("password"))
        mapOf("success" to true, "message" to "验证通过")
    }

    get("/api/studyroom/{id}/snapshot") { call -> snapshot(room(call), call.user) }

    post("/api/studyroom/{id}/join") { call ->
        val me = call.user
        val room = room(call)
        barred(me, "ROOM_ENTER")
        checkPassword(room, me, call.str("password"))
        settle(room)
        data.seatOf(me.id)?.let { throw ApiError(409, if (it.roomId == room.id) "你已经入座了，可以换座" else "你已在别的自习室入座，请先离开") }
        val seatNo = call.int("seatNo") ?: 0
        if (seatNo !in 1..room.capacity) throw ApiError(400, "没有这个座位")
        if (data.seated(room.id).any { it.seatNo == seatNo }) throw ApiError(409, "这个座位已经有人了")
        val (goalType, minutes, target) = goal(call)
        val todoIds = call.element("todoIds")?.asJsonArray?.map { it.asLong }.orEmpty()
        val focus = FocusRec(state.newId(), me.id, todoIds.joinToString(","), now(), minutes * 60, type = "study_room", roomName = room.name)
        state.focus += focus
        data.seats += SeatRec(room.id, me.id, seatNo, todoIds, focus, if (me.isVip) SWITCHES_VIP else SWITCHES_FREE).apply {
            this.goalType = goalType
            durationMinutes = minutes
            targetPoints = target
        }
        data.scores.getOrPut(room.id to me.id) { IntArray(2) }
        social.inRoom[me.id] = room.id
        room.lastActiveAt = now()
        snapshot(room, me)
    }

    post("/api/studyroom/{id}/switch") { call ->
        val me = call.user
        val room = room(call)
        val seat = seatIn(room, me)
        val seatNo = call.int("seatNo") ?: 0
        if (seatNo !in 1..room.capacity) throw ApiError(400, "没有这个座位")
        if (data.seated(room.id).any { it.seatNo == seatNo }) throw ApiError(409, "这个座位已经有人了")
        if (seat.switchesLeft <= 0) throw ApiError(400, "本次入座的换座次数已用完")
        seat.switchesLeft--
        seat.seatNo = seatNo
        snapshot(room, me)
    }

    post("/api/studyroom/{id}/goal") { call ->
        val me = call.user
        val room = room(call)
        settle(room)
        val seat = seatIn(room, me)
        val (goalType, minutes, target) = goal(call)
        seat.goalType = goalType
        seat.durationMinutes = minutes
        seat.targetPoints = target
        seat.goalStartAt = now()
        seat.goalStartEarned = seat.earned
        snapshot(room, me)
    }

    post("/api/studyroom/{id}/leave") { call ->
        val me = call.user
        val room = room(call)
        settle(room)
        val seat = seatIn(room, me)
        leave(seat, penalize = true)
    }

    post("/api/studyroom/{id}/close") { call ->
        val me = call.user
        val room = room(call)
        if (room.ownerId != me.id) throw ApiError(403, "只有房主可以关闭自习室")
        settle(room)
        if (data.seated(room.id).any { it.userId != me.id }) throw ApiError(409, "还有同学在自习，暂时不能关闭")
        data.seated(room.id).forEach { leave(it, penalize = false) }
        val reward = room.totalScore * OWNER_REWARD_PERCENT / 100
        if (reward > 0) state.addPoints(me, reward, "study_room_owner")
        room.open = false
        social.roomNames.remove(room.id)
        mapOf("totalScore" to room.totalScore, "reward" to reward)
    }

    post("/api/studyroom/{id}/greet") { call ->
        val me = call.user
        val room = room(call)
        barred(me, "ROOM_GREET")
        val seat = data.seatOf(me.id)?.takeIf { it.roomId == room.id } ?: throw ApiError(400, "入座后才能打招呼")
        val content = call.required("content", "招呼不能为空")
        if (content.codePointCount(0, content.length) > GREETING_MAX) throw ApiError(400, "招呼最多 $GREETING_MAX 个字")
        if (seat.greetsLeft <= 0) throw ApiError(429, "本次入座的招呼次数已用完")
        if (data.greetings.count { it.userId == me.id && it.sentAt.toLocalDate() == today() } >= GREETS_PER_DAY) {
            throw ApiError(429, "今天的招呼次数已用完")
        }
        seat.greetsLeft--
        val greeting = GreetingRec(room.id, me.id, content).also { data.greetings += it }
        mapOf("userId" to me.id.toLong(), "nickname" to me.nickname, "content" to content, "sentAtMillis" to greeting.sentAt.millis())
    }

    post("/api/studyroom/{id}/report") { call ->
        val me = call.user
        val room = room(call)
        val target = state.user(call.int("targetUserId") ?: 0) ?: throw ApiError(404, "用户不存在")
        if (target.id == me.id) throw ApiError(400, "不能举报自己")
        val reason = call.required("reason", "请填写举报原因")
        if (reason.length > 100) throw ApiError(400, "举报原因最多 100 字")
        val recent = data.greetings.filter { it.roomId == room.id && it.userId == target.id }.takeLast(5).map { it.content }
        data.reports += RoomReportRec(state.newId(), room.id, me.id, target.id, reason, recent)
        log("room report by ${me.username} on ${target.username} in ${room.name}: $reason $recent")
        mapOf("success" to true, "message" to "举报已提交")
    }

    post("/api/studyroom/{id}/invite") { call ->
        val me = call.user
        val room = room(call)
        val friend = state.user(call.int("friendId") ?: 0) ?: throw ApiError(404, "用户不存在")
        if (!social.areFriends(me.id, friend.id)) throw ApiError(403, "对方不是你的好友")
        state.postChat(me, friend, "INVITE", "邀请你来「${room.name}」一起自习", """{"roomId":${room.id}}""")
        mapOf("success" to true, "message" to "已发送邀请")
    }

    get("/api/studyroom/{id}/ranking") { call ->
        call.user
        val room = room(call)
        settle(room)
        val limit = (call.qInt("limit") ?: 10).coerceIn(1, 50)
        data.scores.filterKeys { it.first == room.id }.mapNotNull { (key, score) ->
            val u = state.user(key.second) ?: return@mapNotNull null
            val sitting = data.seatOf(u.id)?.takeIf { it.roomId == room.id }?.let { secondsSince(it.joinAt) } ?: 0
            mapOf("userId" to u.id.toLong(), "nickname" to u.nickname, "avatarUrl" to u.avatarUrl,
                "score" to score[0], "learnedMinutes" to (score[1] + sitting) / 60)
        }.sortedByDescending { it["score"] as Int }.take(limit)
    }
}
