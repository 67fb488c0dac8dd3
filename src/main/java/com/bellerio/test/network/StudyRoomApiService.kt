/*
 * Declares the Retrofit suspend endpoints for study rooms: lobby listing, creating or fetching
 * one's own room, joining, switching seats, setting goals, reporting, greeting, ranking, password
 * checks, leaving and closing. Join, switchSeat and setGoal each return a StudyRoomSnapshot, the
 * same type snapshot fetches by room id. Room-scoped calls put the id into the {id} path segment,
 * and ranking sends limit as a query parameter that defaults to 10. Each call must run inside a
 * coroutine. Because each return type is a body rather than a Response wrapper, a non-2xx reply
 * surfaces as a thrown exception. The upcoming-exam call uses an exam path outside the study-room
 * routes.
 */
package com.bellerio.test.network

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

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 自习室后端接口。
 */
interface StudyRoomApiService {

    /** 在线大厅：自习室列表。 */
    @GET("/api/studyroom/lobby")
    suspend fun lobby(): List<StudyRoom>

    /** 进入自习室 → 返回快照（[StudyRoomSnapshot]）。 */
    @POST("/api/studyroom/{id}/join")
    suspend fun join(
        @Path("id") id: Long,
        @Body request: StudyRoomJoinRequest,
    ): StudyRoomSnapshot

    /** 切换座位。 */
    @POST("/api/studyroom/{id}/switch")
    suspend fun switchSeat(
        @Path("id") id: Long,
        @Body request: StudyRoomSwitchRequest,
    ): StudyRoomSnapshot

    /** 退出自习室。 */
    @POST("/api/studyroom/{id}/leave")
    suspend fun leave(@Path("id") id: Long): StudyRoomLeaveResult

    /** 关闭自习室。 */
    @POST("/api/studyroom/{id}/close")
    suspend fun close(@Path("id") id: Long): StudyRoomCloseResult

    /** 实时快照。 */
    @GET("/api/studyroom/{id}/snapshot")
    suspend fun snapshot(@Path("id") id: Long): StudyRoomSnapshot

    /** 上报学习数据。 */
    @POST("/api/studyroom/{id}/report")
    suspend fun report(
        @Path("id") id: Long,
        @Body request: StudyRoomReportRequest,
    ): StudyRoomApiResult

    /** 打招呼。 */
    @POST("/api/studyroom/{id}/greet")
    suspend fun greet(
        @Path("id") id: Long,
        @Body request: StudyRoomGreetRequest,
    ): StudyRoomGreeting

    /** 排行榜 Top N（默认 10）：[StudyRoomRankingItem]。 */
    @GET("/api/studyroom/{id}/ranking")
    suspend fun ranking(
        @Path("id") id: Long,
        @Query("limit") limit: Int = 10,
    ): List<StudyRoomRankingItem>

    /**
     * Unlike the room calls, this one takes no id and uses a fixed path; the body is read into
     * StudyRoomOnlineTotal, whose onlineTotal defaults to 0.
     */
    @GET("/api/studyroom/online-total")
    suspend fun onlineTotal(): StudyRoomOnlineTotal

    /** 设置学习目标。 */
    @POST("/api/studyroom/{id}/goal")
    suspend fun setGoal(
        @Path("id") id: Long,
        @Body request: StudyRoomGoalRequest,
    ): StudyRoomSnapshot

    /** 创建自习室。 */
    @POST("/api/studyroom")
    suspend fun create(@Body request: StudyRoomCreateRequest): StudyRoom

    /** 当前用户拥有的房间。 */
    @GET("/api/studyroom/my")
    suspend fun myRoom(): StudyRoom

    /** 验证房间密码。 */
    @POST("/api/studyroom/{id}/verify-password")
    suspend fun verifyPassword(
        @Path("id") id: Long,
        @Body request: StudyRoomPasswordRequest,
    ): StudyRoomApiResult

    /** 即将到来的考试倒计时。 */
    @GET("/api/exam/upcoming")
    suspend fun upcomingExams(): List<ExamCountdownDto>
}
