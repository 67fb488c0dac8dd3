/*
 * Forwards study-room calls to the study-room API: lobby, online count, exam countdowns, creating,
 * password checks, joining, snapshots, ranking, seat switches, goals, closing, leaving, greetings
 * and reports. Plain arguments such as a password, seat number, greeting or report target are
 * wrapped into request objects, and the room id travels as a separate argument. Only myRoom
 * swallows errors; every other method lets exceptions propagate to the caller.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.data.model.StudyRoom
import com.bellerio.test.data.model.StudyRoomCloseResult
import com.bellerio.test.data.model.StudyRoomCreateRequest
import com.bellerio.test.data.model.StudyRoomGoalRequest
import com.bellerio.test.data.model.StudyRoomGreetRequest
import com.bellerio.test.data.model.StudyRoomGreeting
import com.bellerio.test.data.model.StudyRoomJoinRequest
import com.bellerio.test.data.model.StudyRoomLeaveResult
import com.bellerio.test.data.model.StudyRoomPasswordRequest
import com.bellerio.test.data.model.StudyRoomRankingItem
import com.bellerio.test.data.model.StudyRoomReportRequest
import com.bellerio.test.data.model.StudyRoomSnapshot
import com.bellerio.test.data.model.StudyRoomSwitchRequest
import com.bellerio.test.network.ExamCountdownDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.StudyRoomApiResult
import com.bellerio.test.network.StudyRoomApiService
import com.bellerio.test.network.StudyRoomOnlineTotal

/**
 * 自习室仓库。
 *
 * 说明：[myRoom] 在请求失败时返回 null。
 */
class StudyRoomRepository(
    private val apiService: StudyRoomApiService = NetworkModule.studyRoomApiService
) {

    suspend fun lobby(): List<StudyRoom> = apiService.lobby()

    /**
     * Unwraps the onlineTotal field of the StudyRoomOnlineTotal response, so callers get only the
     * number.
     */
    suspend fun onlineTotal(): Int = apiService.onlineTotal().onlineTotal

    suspend fun upcomingExams(): List<ExamCountdownDto> = apiService.upcomingExams()

    /**
     * Any Exception thrown by the request becomes null, so callers get null instead of an error
     * when the request fails.
     */
    suspend fun myRoom(): StudyRoom? = try {
        apiService.myRoom()
    } catch (_: Exception) {
        null
    }

    suspend fun create(request: StudyRoomCreateRequest): StudyRoom =
        apiService.create(request)

    /**
     * The nullable password is passed into StudyRoomPasswordRequest as is, without any check here.
     */
    suspend fun verifyPassword(roomId: Long, password: String?): StudyRoomApiResult =
        apiService.verifyPassword(roomId, StudyRoomPasswordRequest(password))

    suspend fun join(roomId: Long, request: StudyRoomJoinRequest): StudyRoomSnapshot =
        apiService.join(roomId, request)

    suspend fun snapshot(roomId: Long): StudyRoomSnapshot =
        apiService.snapshot(roomId)

    suspend fun ranking(roomId: Long): List<StudyRoomRankingItem> =
        apiService.ranking(roomId)

    /**
     * Only the seat number goes into StudyRoomSwitchRequest; the room id is sent as its own
     * argument.
     */
    suspend fun switchSeat(roomId: Long, seatNo: Int): StudyRoomSnapshot =
        apiService.switchSeat(roomId, StudyRoomSwitchRequest(seatNo))

    suspend fun setGoal(roomId: Long, request: StudyRoomGoalRequest): StudyRoomSnapshot =
        apiService.setGoal(roomId, request)

    suspend fun close(roomId: Long): StudyRoomCloseResult =
        apiService.close(roomId)

    suspend fun leave(roomId: Long): StudyRoomLeaveResult =
        apiService.leave(roomId)

    suspend fun greet(roomId: Long, content: String): StudyRoomGreeting =
        apiService.greet(roomId, StudyRoomGreetRequest(content))

    /**
     * Named arguments map targetUserId and reason into StudyRoomReportRequest, so the two values
     * cannot be swapped by parameter order.
     */
    suspend fun report(roomId: Long, targetUserId: Long, reason: String): StudyRoomApiResult =
        apiService.report(roomId, StudyRoomReportRequest(targetUserId = targetUserId, reason = reason))
}
