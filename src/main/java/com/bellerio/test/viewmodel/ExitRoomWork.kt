/*
 * Leaves the study room only when the user holds a seat, shows a notice if leaving cost points,
 * then reloads the lobby; any exception is logged and swallowed.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.utils.L

/**
 * 自习室 ViewModel 的业务抽离：退出房间（leave → 刷新大厅）。
 */
internal suspend fun StudyRoomViewModel.exitRoomWork(hasSeat: Boolean, roomId: Long) {
    try {
        // 有座位才需要 leave；否则直接刷新大厅
        if (hasSeat) {
            val result = repository.leave(roomId)
            if (result.penaltyPoints > 0) {
                // 离开时被扣除了积分则提示用户
                setActionNotice("未完成计划，已扣除 ${result.penaltyPoints} 积分")
            }
        }
        // Reached only if leave succeeded, because a throwing leave jumps straight to the catch
        // and the lobby is not refreshed.
        setRooms(repository.lobby())
    } catch (e: Exception) {
        L.e("Leave study room failed", e)
    }
}
