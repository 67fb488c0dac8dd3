/*
 * Drives the study room screens: it keeps Compose-observable state for the lobby, the room the
 * user is in, that room's snapshot and ranking, and one-shot notice and error messages. Each
 * action checks its busy flag, then launches a coroutine in viewModelScope that calls
 * StudyRoomRepository and writes the result or a message back into state. Entering a room goes
 * through password verification, which records the active room id and the password that a later
 * joinSeat sends. The active room id is also saved in SharedPreferences, so
 * restoreActiveRoomOnLaunch can reopen it after a restart.
 */
package com.bellerio.test.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.App
import com.bellerio.test.data.model.StudyRoom
import com.bellerio.test.data.model.StudyRoomCreateRequest
import com.bellerio.test.data.model.StudyRoomGoalRequest
import com.bellerio.test.data.model.StudyRoomGreeting
import com.bellerio.test.data.model.StudyRoomJoinRequest
import com.bellerio.test.data.model.StudyRoomRankingItem
import com.bellerio.test.data.model.StudyRoomSnapshot
import com.bellerio.test.data.repository.StudyRoomRepository
import com.bellerio.test.network.ExamCountdownDto
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.launch
import retrofit2.HttpException

class StudyRoomViewModel(
    internal val repository: StudyRoomRepository = StudyRoomRepository()
) : ViewModel() {

    var rooms by mutableStateOf<List<StudyRoom>>(emptyList())
        private set
    var upcomingExams by mutableStateOf<List<ExamCountdownDto>>(emptyList())
        private set
    var myRoom by mutableStateOf<StudyRoom?>(null)
        private set
    var isLoadingLobby by mutableStateOf(false)
        private set
    var lobbyError by mutableStateOf<String?>(null)
        private set

    /**
     * Null means no room is open. Every in-room action returns early while this is null.
     */
    var activeRoomId by mutableStateOf<Long?>(null)
        private set
    var snapshot by mutableStateOf<StudyRoomSnapshot?>(null)
        private set
    var isJoining by mutableStateOf(false)
        private set
    var isUpdating by mutableStateOf(false)
        private set
    var isCreating by mutableStateOf(false)
        private set
    var isVerifyingPassword by mutableStateOf(false)
        private set
    /** 进房时校验通过的密码，入座时要带上 */
    private var joinPassword: String? = null
    var isGreeting by mutableStateOf(false)
        private set
    var isReporting by mutableStateOf(false)
        private set
    /** 自己最近一次发出的招呼，展示后由 consumeMyGreeting 清除 */
    var myLastGreeting by mutableStateOf<StudyRoomGreeting?>(null)
        private set
    var ranking by mutableStateOf<List<StudyRoomRankingItem>>(emptyList())
        private set
    var isLoadingRanking by mutableStateOf(false)
        private set

    var actionError by mutableStateOf<String?>(null)
        private set
    var actionNotice by mutableStateOf<String?>(null)
        private set

    /** 拉取自习室大厅、我的房间与近期考试清单。 */
    fun refreshLobby() {
        // The busy flag is set before the launch, so a second tap while the load is running does
        // nothing.
        if (isLoadingLobby) return
        isLoadingLobby = true
        lobbyError = null
        viewModelScope.launch {
            try {
                // The lobby and my-room calls run in order. If lobby throws, myRoom is not fetched
                // and the message comes from readApiMessage, or from the fixed text when that is
                // null.
                rooms = repository.lobby()
                myRoom = repository.myRoom()
            } catch (e: Exception) {
                L.e("Load study room lobby failed", e)
                lobbyError = readApiMessage(e) ?: "自习室大厅加载失败"
            } finally {
                isLoadingLobby = false
            }
            // Exams load after the loading flag is cleared. A failure here is only logged and
            // leaves lobbyError untouched.
            runCatching { upcomingExams = repository.upcomingExams() }
                .onFailure { L.e("Load upcoming exams failed", it) }
        }
    }

    fun createRoom(
        name: String,
        tagline: String,
        style: String,
        capacity: Int,
        password: String? = null,
        tags: List<String> = emptyList()
    ) {
        if (isCreating) return
        isCreating = true
        viewModelScope.launch {
            // A blank or all-space password becomes null, so "  " creates a room with no password.
            val cleanPassword = password?.trim()?.takeIf { it.isNotEmpty() }
            try {
                val room = repository.create(
                    StudyRoomCreateRequest(
                        name = name.trim(),
                        tagline = tagline.trim(),
                        style = style,
                        capacity = capacity,
                        password = cleanPassword,
                        tags = tags.map { it.trim() }.filter { it.isNotEmpty() }.take(3)
                    )
                )
                // enterRoom starts its own coroutine and is not awaited. If a password check is
                // already running, the call returns and the new room is not entered.
                room.id?.let { enterRoom(it, cleanPassword) }
                actionNotice = "自习室创建成功"
                // The room exists once create returns, so a failed lobby reload keeps the old list.
                runCatching { repository.lobby() }.onSuccess { rooms = it }
                myRoom = room
            } catch (e: Exception) {
                L.e("Create study room failed", e)
                actionError = readApiMessage(e) ?: "创建自习室失败"
            } finally {
                isCreating = false
            }
        }
    }

    /** 校验房间密码，通过后进房并拉取快照。 */
    fun enterRoom(roomId: Long, password: String? = null) {
        if (isVerifyingPassword) return
        // The password is normalised the same way as in createRoom, so the same input verifies
        // that it creates with.
        val cleanPassword = password?.trim()?.takeIf { it.isNotEmpty() }
        isVerifyingPassword = true
        viewModelScope.launch {
            try {
                repository.verifyPassword(roomId, cleanPassword)
                // Room state changes only after verification succeeds. A wrong password leaves the
                // previous room and snapshot as they were.
                joinPassword = cleanPassword
                activeRoomId = roomId
                rememberRoom(roomId)
                // Clearing the snapshot first keeps the last room's seats from showing while the
                // new snapshot loads.
                snapshot = null
                refreshSnapshot()
            } catch (e: Exception) {
                L.e("Verify study room password failed", e)
                actionError = readApiMessage(e) ?: "密码错误，请重新输入"
            } finally {
                isVerifyingPassword = false
            }
        }
    }

    fun refreshSnapshot() {
        val roomId = activeRoomId ?: return
        viewModelScope.launch {
            try {
                snapshot = repository.snapshot(roomId)
            } catch (e: Exception) {
                // 房间已关闭，退出房间回大厅
                if (e is HttpException && e.code() == 404) {
                    actionError = "这个自习室已经关闭了"
                    exitRoom()
                } else {
                    L.e("Refresh study room snapshot failed", e)
                }
            }
        }
    }

    fun joinSeat(
        seatNo: Int,
        durationMinutes: Int,
        todoIds: List<Long>,
        goalType: String = "DURATION",
        targetPoints: Int = 0
    ) {
        val roomId = activeRoomId ?: return
        if (isJoining) return
        isJoining = true
        viewModelScope.launch {
            try {
                snapshot = repository.join(
                    roomId,
                    StudyRoomJoinRequest(seatNo, durationMinutes, goalType, targetPoints, todoIds, joinPassword)
                )
                actionNotice = "已入座，开始自习吧"
            } catch (e: Exception) {
                L.e("Join study room failed", e)
                actionError = readApiMessage(e) ?: "入座失败，换一个座位试试"
                // After a failed join the snapshot is reloaded, so the seat map shows who took the
                // seat.
                refreshSnapshot()
            } finally {
                isJoining = false
            }
        }
    }

    /** 房间内换座，成功后直接拿到新快照。 */
    fun switchSeat(seatNo: Int) {
        val roomId = activeRoomId ?: return
        // isUpdating is shared by switchSeat, setGoal and closeRoom, so only one of the three can
        // run at a time.
        if (isUpdating) return
        isUpdating = true
        viewModelScope.launch {
            try {
                snapshot = repository.switchSeat(roomId, seatNo)
                // A missing remaining count shows as 0. Seat 5 with 2 switches left gives "已换到 5
                // 号座位，本次入座还可换 2 次".
                val left = snapshot?.mySwitchRemaining ?: 0
                actionNotice = "已换到 $seatNo 号座位，本次入座还可换 $left 次"
            } catch (e: Exception) {
                L.e("Switch study room seat failed", e)
                actionError = readApiMessage(e) ?: "换座失败，换一个座位试试"
                refreshSnapshot()
            } finally {
                isUpdating = false
            }
        }
    }

    fun setGoal(goalType: String, durationMinutes: Int, targetPoints: Int) {
        val roomId = activeRoomId ?: return
        if (isUpdating) return
        isUpdating = true
        viewModelScope.launch {
            try {
                snapshot = repository.setGoal(
                    roomId,
                    StudyRoomGoalRequest(goalType, durationMinutes, targetPoints)
                )
                actionNotice = "新的自习目标已设定"
            } catch (e: Exception) {
                L.e("Set study room goal failed", e)
                actionError = readApiMessage(e) ?: "设置目标失败，稍后再试"
                refreshSnapshot()
            } finally {
                isUpdating = false
            }
        }
    }

    /** 房主关闭自习室，有奖励时提示获得的积分。 */
    fun closeRoom() {
        val roomId = activeRoomId ?: return
        if (isUpdating) return
        isUpdating = true
        viewModelScope.launch {
            try {
                val result = repository.close(roomId)
                // Room state and the saved id are cleared as soon as close returns, before the
                // lobby is reloaded.
                activeRoomId = null
                snapshot = null
                rememberRoom(null)
                actionNotice = if (result.reward > 0)
                    "自习室已关闭，房主奖励 +${result.reward} 积分" else "自习室已关闭"
                // These reloads sit in the same try, so if one throws, actionError is set after
                // the close notice.
                rooms = repository.lobby()
                myRoom = repository.myRoom()
            } catch (e: Exception) {
                L.e("Close study room failed", e)
                actionError = readApiMessage(e) ?: "关闭自习室失败"
            } finally {
                isUpdating = false
            }
        }
    }

    /** 离开房间回到大厅：坐着时先下座。 */
    fun exitRoom() {
        val roomId = activeRoomId ?: return
        // wasSeated must be read before the snapshot is cleared on the next lines.
        val wasSeated = snapshot?.mySeatNo != null
        // State is cleared at once so the page leaves without waiting on the server. A failed
        // leave is only logged.
        activeRoomId = null
        snapshot = null
        rememberRoom(null)
        viewModelScope.launch { exitRoomWork(wasSeated, roomId) }
    }

    /**
     * Lets code outside the class set a notice through the private setter.
     */
    internal fun setActionNotice(message: String) { actionNotice = message }

    internal fun setRooms(list: List<StudyRoom>) { rooms = list }

    /** 启动时回到上次入座的自习室：仍坐着才恢复，否则清掉记录。 */
    fun restoreActiveRoomOnLaunch() {
        // The default is -1 and only positive ids count, so a missing or cleared record returns at
        // once.
        val roomId = roomPrefs.getLong(KEY_ROOM_ID, -1L).takeIf { it > 0 } ?: return
        if (activeRoomId != null) return
        viewModelScope.launch {
            val restored = runCatching { repository.snapshot(roomId) }
                .onFailure { L.e("Restore study room failed", it) }.getOrNull()
            // Checked again after the network call, because the user may have entered a room while
            // it ran. That room is then kept.
            if (activeRoomId != null) return@launch
            if (restored?.mySeatNo != null) {
                activeRoomId = roomId
                snapshot = restored
            } else {
                // A failed fetch counts the same as not being seated, so the saved id is removed.
                rememberRoom(null)
            }
        }
    }

    /** 记下所在房间（null 清除），供重启后恢复。 */
    private fun rememberRoom(roomId: Long?) {
        // apply() writes the preference in the background, and a null id removes the key.
        roomPrefs.edit().apply { if (roomId == null) remove(KEY_ROOM_ID) else putLong(KEY_ROOM_ID, roomId) }.apply()
    }

    private val roomPrefs: SharedPreferences
        get() = App.instance.getSharedPreferences("study_room", Context.MODE_PRIVATE)

    /** 打招呼，失败时把错误提示给页面。 */
    fun greet(content: String) {
        val roomId = activeRoomId ?: return
        if (isGreeting) return
        isGreeting = true
        viewModelScope.launch {
            try {
                // The content is sent as given, without trimming.
                myLastGreeting = repository.greet(roomId, content)
                actionNotice = "招呼已发出"
                // 拉一次快照刷新房间状态
                refreshSnapshot()
            } catch (e: Exception) {
                L.e("Greet in study room failed", e)
                actionError = readApiMessage(e) ?: "打招呼失败，稍后再试"
            } finally {
                isGreeting = false
            }
        }
    }

    /** 举报房间内的用户。 */
    fun reportUser(targetUserId: Long, reason: String) {
        val roomId = activeRoomId ?: return
        if (isReporting) return
        isReporting = true
        viewModelScope.launch {
            try {
                val r = repository.report(roomId, targetUserId, reason)
                // A response with success false is shown as a notice, not as actionError.
                actionNotice = if (r.success) "举报已提交，平台会尽快处理" else "举报未提交成功"
            } catch (e: Exception) {
                L.e("Report study room user failed", e)
                actionError = readApiMessage(e) ?: "举报失败，稍后再试"
            } finally {
                isReporting = false
            }
        }
    }

    /** 拉取当前房间的排行榜。 */
    fun loadRanking() {
        val roomId = activeRoomId ?: return
        if (isLoadingRanking) return
        isLoadingRanking = true
        viewModelScope.launch {
            try {
                ranking = repository.ranking(roomId)
            } catch (e: Exception) {
                L.e("Load study room ranking failed", e)
                actionError = readApiMessage(e) ?: "排行榜加载失败，稍后再试"
                // 失败时清空排行榜
                ranking = emptyList()
            } finally {
                isLoadingRanking = false
            }
        }
    }

    /**
     * Called after the page has shown the greeting, so it is not shown twice.
     */
    fun consumeMyGreeting() { myLastGreeting = null }

    /**
     * Clears both messages at once, so the page should call this after it shows either one.
     */
    fun clearActionMessage() {
        actionError = null
        actionNotice = null
    }

    /**
     * Lets the page put its own message into the same error channel the actions use.
     */
    fun showError(message: String) {
        actionError = message
    }

    private companion object {
        /**
         * Stored in the "study_room" preferences file by rememberRoom and read by
         * restoreActiveRoomOnLaunch.
         */
        const val KEY_ROOM_ID = "active_room_id"
    }
}
