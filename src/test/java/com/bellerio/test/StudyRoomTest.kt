/*
 * Covers study rooms end to end: the lobby, creating and entering rooms, seats, goals and points,
 * leaving and closing, and the social actions inside a room. The signed-in account acts through
 * StudyRoomViewModel and the lobby and room screens, hosted by ScreenHosts so tearDown closes each
 * activity, stopping its polling, before signing out. Other accounts act through peer, raw HTTP
 * calls carrying their own bearer tokens. Tests also reach into backend state under its lock to
 * befriend accounts or move a sitting back in time, and they wait through UiProbe because most
 * view model calls answer asynchronously.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import backend.chat
import backend.friends
import backend.studyRooms
import com.bellerio.test.data.model.Todo
import com.bellerio.test.ui.screens.StudyRoomLobbyScreen
import com.bellerio.test.ui.screens.StudyRoomScreen
import com.bellerio.test.utils.GreetingSettings
import com.bellerio.test.viewmodel.ChatViewModel
import com.bellerio.test.viewmodel.FriendViewModel
import com.bellerio.test.viewmodel.StudyRoomViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * Study rooms through StudyRoomViewModel, the lobby and the room screen against the stand-in. The
 * signed-in account drives the app; the other account acts over HTTP with its own token, as its
 * own app would.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class StudyRoomTest {
    private val backend get() = TestAccounts.backend
    private val state get() = backend.state

    private val screens = ScreenHosts()

    @After
    fun tearDown() {
        screens.close()
        TestAccounts.signOut()
    }

    /**
     * Delegates so every hosted screen is registered for closing in tearDown.
     */
    private fun host(content: @Composable () -> Unit): ComponentActivity = screens.host(content)

    /** Lobby or room, as MainActivity switches them on activeRoomId. */
    private fun rooms(
        vm: StudyRoomViewModel,
        me: TestAccount,
        todos: List<Todo> = emptyList(),
        onComplete: (Todo) -> Unit = {},
        onVip: () -> Unit = {},
    ): ComponentActivity {
        // New friend and chat view models for each hosting, since the room screen needs both.
        val friends = FriendViewModel()
        val chat = ChatViewModel()
        return host {
            // The choice is read on each recomposition, so entering or leaving a room swaps lobby
            // and room within one activity; the room gets a bonus of 1.5, shown later as its
            // multiplier text.
            if (vm.activeRoomId == null) StudyRoomLobbyScreen(vm, false, true, {}, {}, {}, onVip)
            else StudyRoomScreen(vm, friends, chat, me.appUser, todos, onComplete, {}, 1.5)
        }
    }

    /** A request of the other account's app. */
    private fun peer(account: TestAccount, method: String, path: String, body: String = "{}"): String {
        // Each call opens its own connection to the backend's base URL.
        val c = URL(backend.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer ${account.token}")
        c.setRequestProperty("Content-Type", "application/json")
        // GET sends no body; any other method writes one, "{}" by default.
        if (method != "GET") {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Codes of 400 and above are read from the error stream, so refusals come back as their
        // body instead of throwing.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    private fun peerRoom(owner: TestAccount, name: String, password: String? = null): Long {
        // The password key is put into the JSON only when a password is given; the new room's ID
        // is then taken as this owner's last room in backend state.
        peer(owner, "POST", "/api/studyroom", """{"name":"$name","tagline":"","style":"MINT","capacity":5${password?.let { ",\"password\":\"$it\"" } ?: ""}}""")
        return state.studyRooms.rooms.last { it.ownerId == owner.id }.id
    }

    /**
     * Always a 25-minute duration goal; with no password an empty one is sent.
     */
    private fun peerSit(account: TestAccount, roomId: Long, seatNo: Int, password: String? = null) =
        peer(account, "POST", "/api/studyroom/$roomId/join", """{"seatNo":$seatNo,"durationMinutes":25,"goalType":"DURATION","password":"${password ?: ""}"}""")

    /** Moves a sitting back in time, as if the user had sat [minutes] longer. */
    private fun sitBack(account: TestAccount, minutes: Long) = synchronized(backend) {
        // Both joinAt and goalStartAt move back by the same minutes, so elapsed time and goal
        // progress grow together; the !! requires the account to be seated.
        state.studyRooms.seatOf(account.id)!!.apply {
            joinAt = joinAt.minusMinutes(minutes)
            goalStartAt = goalStartAt.minusMinutes(minutes)
        }
    }

    /**
     * Each step waits for the previous one to show in the snapshot: entered first, then seated on
     * seatNo.
     */
    private fun enterAndSit(vm: StudyRoomViewModel, roomId: Long, seatNo: Int, minutes: Int = 25, type: String = "DURATION") {
        vm.enterRoom(roomId)
        UiProbe.waitUntil { vm.snapshot != null }
        vm.joinSeat(seatNo, minutes, emptyList(), type)
        UiProbe.waitUntil { vm.snapshot?.mySeatNo == seatNo }
    }

    @Test
    fun lobbyListsOfficialRoomsAndExamsAndCreatesARoomThatIsEntered() {
        val a = TestAccounts.create("ra")
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        var toVip = false
        val screen = rooms(vm, a, onVip = { toVip = true })
        // The exam entry appearing shows the lobby has loaded.
        UiProbe.waitUntil { "考研初试" in UiProbe.texts(screen) }
        val texts = UiProbe.texts(screen)
        // The entry right after the all-rooms header must be an official room.
        assertTrue(texts[texts.indexOf("全部自习室") + 1].startsWith("官方自习室"))

        UiProbe.click(screen, "+ 创建自习室")
        // Clicking the member-only style sends this account to onVip.
        UiProbe.click(screen, "霓虹夜 · 会员")
        assertTrue(toVip)
        UiProbe.click(screen, "+ 创建自习室")
        UiProbe.type(screen, "自习室名称（最多 12 字）", "晚自习")
        UiProbe.type(screen, "房间密码（选填）", "1234")
        UiProbe.type(screen, "标签，用空格分隔（最多 3 个）", "考研 英语")
        // Creating also enters the room, so the wait is on the snapshot's room name.
        UiProbe.click(screen, "创建")
        UiProbe.waitUntil { vm.snapshot?.room?.name == "晚自习" }
        assertTrue("点一个空座位入座，和大家一起自习吧" in UiProbe.texts(screen))
        assertEquals("晚自习", vm.myRoom?.name)
        val room = state.studyRooms.rooms.single { it.ownerId == a.id }
        // The password and the space-separated tags reach the backend as typed.
        assertEquals("1234" to listOf("考研", "英语"), room.password to room.tags)
    }

    @Test
    fun enteringNeedsThePasswordAndSeatedAccountsSeeEachOther() {
        val a = TestAccounts.create("rb")
        val b = TestAccounts.create("rc")
        // B owns the password room and sits in seat 1 before A signs in.
        val roomId = peerRoom(b, "密码房间", password = "abcd")
        peerSit(b, roomId, 1, "abcd")
        // The friendship is what gives both accounts the badge checked after sitting.
        synchronized(backend) { state.friends.befriend(a.id, b.id) }
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        var completed: Todo? = null
        val todo = Todo(id = 7, title = "背单词")
        val screen = rooms(vm, a, listOf(todo), { completed = it })
        UiProbe.waitUntil { "密码房间" in UiProbe.texts(screen) }
        UiProbe.click(screen, "密码房间")
        // A wrong password leaves A outside the room with an error toast.
        UiProbe.type(screen, "输入房间密码", "0000")
        UiProbe.click(screen, "确认进入")
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertNull(vm.activeRoomId)
        // The field now shows the typed 0000, so it is found by that text.
        UiProbe.type(screen, "0000", "abcd")
        UiProbe.click(screen, "确认进入")
        // Seeing B's nickname shows A has entered and sees the seated B.
        UiProbe.waitUntil { b.rec.nickname in UiProbe.texts(screen) }

        // 入座：选一个关联待办，房内可直接完成；好友对两人都带 1 号角标
        UiProbe.click(screen, "2 号")
        UiProbe.click(screen, "背单词")
        UiProbe.click(screen, "入座")
        UiProbe.waitUntil { vm.snapshot?.mySeatNo == 2 }
        assertEquals(listOf(7L), vm.snapshot!!.myTodoIds)
        assertEquals(2, UiProbe.texts(screen).count { it == "1" })
        assertTrue("加成 ×1.5" in UiProbe.texts(screen))
        UiProbe.click(screen, "完成")
        assertEquals(todo, completed)

        // 对方换座后，轮询把新座位带到这边
        peer(b, "POST", "/api/studyroom/$roomId/switch", """{"seatNo":4}""")
        // The switch reaches A only through room polling, so the longer timeout allows several
        // polls.
        UiProbe.waitUntil(timeoutMs = 12000) { vm.snapshot?.seats?.any { it.userId == b.id.toLong() && it.seatNo == 4 } == true }
    }

    @Test
    fun takenSeatAndSwitchesPerSittingAreRefused() {
        val a = TestAccounts.create("rd")
        val b = TestAccounts.create("re")
        val roomId = peerRoom(b, "换座测试")
        peerSit(b, roomId, 2)
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        vm.enterRoom(roomId)
        UiProbe.waitUntil { vm.snapshot != null }
        // Seat 2 is B's, so the join ends in an action error and no seat change.
        vm.joinSeat(2, 25, emptyList())
        UiProbe.waitUntil { vm.actionError != null }
        assertEquals("这个座位已经有人了", vm.actionError)
        // Cleared so the next wait on actionError is not ended by this one.
        vm.clearActionMessage()

        vm.joinSeat(1, 25, emptyList())
        UiProbe.waitUntil { vm.snapshot?.mySeatNo == 1 }
        vm.switchSeat(3)
        UiProbe.waitUntil { vm.snapshot?.mySeatNo == 3 }
        // One switch per sitting is allowed, so after it 0 remain.
        assertEquals("已换到 3 号座位，本次入座还可换 0 次", vm.actionNotice)
        vm.switchSeat(4)
        UiProbe.waitUntil { vm.actionError != null }
        assertEquals("本次入座的换座次数已用完", vm.actionError)
        // The refused switch leaves A in seat 3.
        assertEquals(3, vm.snapshot?.mySeatNo)
    }

    @Test
    fun goalDoneOffersANewGoalAndSlotsSettlePoints() {
        val a = TestAccounts.create("rf")
        // Another new account owns the room, so A sits in it alone.
        val roomId = peerRoom(TestAccounts.create("rf"), "目标房间")
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        enterAndSit(vm, roomId, 1)
        // Backdating 26 minutes passes the 25-minute duration goal.
        sitBack(a, 26)
        val screen = rooms(vm, a)
        // The refresh fetches a snapshot reflecting the backdated time.
        vm.refreshSnapshot()
        UiProbe.waitUntil { "目标完成" in UiProbe.texts(screen) }
        // 26 分钟结算 5 个时段，每段 5 分（只有自己在座）
        assertEquals(25, a.rec.totalPoints)
        assertTrue("本次 +25" in UiProbe.texts(screen))

        UiProbe.click(screen, "继续自习")
        // The new goal is a points plan.
        UiProbe.click(screen, "计划积分")
        UiProbe.click(screen, "开始自习")
        UiProbe.waitUntil { vm.snapshot?.myGoalType == "POINTS" }
        // The new goal starts at the 25 points already earned, so its progress counts from there.
        assertEquals(25, vm.snapshot!!.myGoalStartEarnedPoints)
        assertTrue("目标完成" !in UiProbe.texts(screen))
    }

    @Test
    fun leavingAnUnfinishedPlanCostsPointsWithANotice() {
        val a = TestAccounts.create("rg")
        val roomId = peerRoom(TestAccounts.create("rg"), "离开房间")
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        // A 60-minute plan that 11 minutes will not finish.
        enterAndSit(vm, roomId, 1, minutes = 60)
        sitBack(a, 11)
        val screen = rooms(vm, a)
        vm.refreshSnapshot()
        // 11 minutes gives two 5-point slots, 10 points, at the rate the goal test shows.
        UiProbe.waitUntil { vm.snapshot?.myEarnedPoints == 10 }
        UiProbe.click(screen, "离开自习室")
        // 20% of the 10 points earned is 2.
        assertTrue("当前计划尚未完成，离开将按已获得积分的 20% 扣除 2 分。" in UiProbe.texts(screen))
        UiProbe.click(screen, "离开")
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "未完成计划，已扣除 2 积分" }
        assertNull(vm.activeRoomId)
        // 10 earned minus 2 deducted leaves 8.
        assertEquals(8, a.rec.totalPoints)
        val record = state.focus.last { it.userId == a.id }
        // Leaving writes a closed study_room focus record carrying the net 8 points.
        assertEquals(Triple("study_room", 8, true), Triple(record.type, record.earnedScore, record.endTime != null))

        // 正向计时不满 10 分钟：本次积分全部扣回
        enterAndSit(vm, roomId, 1, minutes = 0, type = "OPEN")
        sitBack(a, 6)
        vm.refreshSnapshot()
        // 6 minutes gives one slot, 5 points.
        UiProbe.waitUntil { vm.snapshot?.myEarnedPoints == 5 }
        vm.exitRoom()
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "未完成计划，已扣除 5 积分" }
        // All 5 points are taken back, so the total stays 8.
        assertEquals(8, a.rec.totalPoints)
    }

    @Test
    fun ownerClosesTheRoomForARewardAndAClosedRoomSendsOthersToTheLobby() {
        val a = TestAccounts.create("rh")
        val b = TestAccounts.create("ri")
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        // A creates its own room and is entered into it, so A is the owner.
        vm.createRoom("A的房间", "", "WOOD", 5)
        UiProbe.waitUntil { vm.activeRoomId != null && vm.snapshot != null }
        vm.joinSeat(1, 60, emptyList())
        UiProbe.waitUntil { vm.snapshot?.mySeatNo == 1 }
        sitBack(a, 40)
        val screen = rooms(vm, a)
        vm.refreshSnapshot()
        // 40 minutes alone gives the room a total of 40 points, eight slots of 5.
        UiProbe.waitUntil { vm.snapshot?.roomTotalScore == 40 }
        UiProbe.click(screen, "关闭自习室")
        UiProbe.click(screen, "关闭并领取 +2")
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "自习室已关闭，房主奖励 +2 积分" }
        assertNull(vm.activeRoomId)
        // 40 earned plus the owner's reward of 2.
        assertEquals(42, a.rec.totalPoints)

        // B 的房间关掉后，还在里面的 A 被送回大厅
        val roomId = peerRoom(b, "将关闭的房间")
        // A enters B's room without taking a seat.
        vm.enterRoom(roomId)
        UiProbe.waitUntil { vm.snapshot != null }
        peer(b, "POST", "/api/studyroom/$roomId/close")
        // The close reaches A only through polling, hence the long timeout.
        UiProbe.waitUntil(timeoutMs = 12000) { vm.activeRoomId == null }
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "这个自习室已经关闭了" }
        // The same screen now shows the lobby again.
        assertTrue("全部自习室" in UiProbe.texts(screen))
    }

    @Test
    fun greetReportAddFriendInviteRankingAndSounds() {
        val a = TestAccounts.create("rj")
        val b = TestAccounts.create("rk")
        val c = TestAccounts.create("rl")
        // Only C is A's friend, so C is who the invite list offers.
        synchronized(backend) { state.friends.befriend(a.id, c.id) }
        val roomId = peerRoom(b, "热闹的房间")
        peerSit(b, roomId, 1)
        // B greets before A arrives, so the greeting is already in A's first snapshot.
        peer(b, "POST", "/api/studyroom/$roomId/greet", """{"content":"今天也要冲"}""")
        TestAccounts.signIn(a)
        val vm = StudyRoomViewModel()
        enterAndSit(vm, roomId, 2)
        val screen = rooms(vm, a)
        UiProbe.waitUntil { "今天也要冲" in UiProbe.texts(screen) }

        UiProbe.click(screen, "打招呼")
        UiProbe.click(screen, "一起加油鸭")
        UiProbe.click(screen, "发送")
        // One greeting sent leaves 2 remaining.
        UiProbe.waitUntil { vm.snapshot?.myGreetRemaining == 2 }
        // B's own snapshot holds A's greeting, so it reached the other side.
        assertTrue("\"content\":\"一起加油鸭\"" in peer(b, "GET", "/api/studyroom/$roomId/snapshot"))
        UiProbe.click(screen, "屏蔽打招呼消息")
        assertTrue(GreetingSettings.muted)
        // Toggled back so the mute does not carry into other tests.
        GreetingSettings.toggle()

        // Clicking B's nickname opens B's card for the friend request.
        UiProbe.click(screen, b.rec.nickname)
        UiProbe.click(screen, "申请加好友")
        UiProbe.waitUntil { state.friends.requests.any { it.fromId == a.id && it.toId == b.id } }
        UiProbe.click(screen, b.rec.nickname)
        UiProbe.click(screen, "举报")
        UiProbe.click(screen, "广告刷屏")
        UiProbe.click(screen, "提交举报")
        UiProbe.waitUntil { state.studyRooms.reports.any { it.fromId == a.id } }
        // The report carries B's greeting text.
        assertEquals(listOf("今天也要冲"), state.studyRooms.reports.single { it.fromId == a.id }.greetings)

        UiProbe.click(screen, "邀请好友")
        UiProbe.waitUntil { c.rec.nickname in UiProbe.texts(screen) }
        UiProbe.click(screen, "邀请")
        UiProbe.waitUntil { state.chat.between(a.id, c.id).isNotEmpty() }
        // The invite arrives as a chat message whose extra holds the room ID as JSON.
        assertEquals("""{"roomId":$roomId}""", state.chat.between(a.id, c.id).single().extra)
        UiProbe.click(screen, "关闭")

        UiProbe.click(screen, "本室排名")
        // A and B both sit in the room, so the ranking has two rows.
        UiProbe.waitUntil { vm.ranking.size == 2 }
        assertTrue(b.rec.nickname in UiProbe.texts(screen) && "本室贡献榜 · 前 10 名" in UiProbe.texts(screen))
        UiProbe.click(screen, "关闭")

        UiProbe.click(screen, "背景音曲库")
        assertTrue("白噪音（内置）" in UiProbe.texts(screen))
    }

    @Test
    fun theRoomISitInIsRestoredAtStart() {
        val a = TestAccounts.create("rm")
        TestAccounts.signIn(a)
        // A room no test account owns, taken from the rooms the backend already has.
        val roomId = state.studyRooms.rooms.first { it.ownerId == 0 }.id
        enterAndSit(StudyRoomViewModel(), roomId, 11)

        // A new view model stands for a new launch; it must find the seat from the backend.
        val restarted = StudyRoomViewModel()
        restarted.restoreActiveRoomOnLaunch()
        UiProbe.waitUntil { restarted.activeRoomId == roomId }
        assertEquals(11, restarted.snapshot?.mySeatNo)
        restarted.exitRoom()
        // Exiting answers asynchronously; the wait is on the backend seat being gone.
        UiProbe.waitUntil { state.studyRooms.seatOf(a.id) == null }

        val again = StudyRoomViewModel()
        again.restoreActiveRoomOnLaunch()
        // With no seat left nothing is restored; settling gives any restore time to finish first.
        UiProbe.settle()
        assertNull(again.activeRoomId)
    }
}
