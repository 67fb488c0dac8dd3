/*
 * Handles vertical drag reordering of one sub-task row within a shared list of inputs. Drag start
 * records this row as both source and target. Each drag step adds the vertical movement to a
 * shared offset and asks computeDragTarget for the new target index. Drag end moves the entry, and
 * both end and cancel reset the state, with -1 meaning no drag.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Sub task drag reorder handler
internal class SubTodoDragHandler(
    private val index: Int,
    private val draggingSubIndex: MutableIntState,
    private val dragTargetIndex: MutableIntState,
    private val subDragOffset: MutableFloatState,
    private val subTodoInputs: SnapshotStateList<String>,
    private val computeDragTarget: (Int, Float) -> Int
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                draggingSubIndex.intValue = index
                dragTargetIndex.intValue = index
                subDragOffset.floatValue = 0f
            },
            onDragEnd = {
                val from = draggingSubIndex.intValue
                val to = dragTargetIndex.intValue
                if (from >= 0 && to >= 0 && to != from && to <= subTodoInputs.lastIndex) {
                    // Example: for inputs [A, B, C] moved from 0 to 2, removing A gives [B, C] and
                    // inserting at 2 gives [B, C, A].
                    subTodoInputs.add(to, subTodoInputs.removeAt(from))
                }
                draggingSubIndex.intValue = -1
                dragTargetIndex.intValue = -1
                subDragOffset.floatValue = 0f
            },
            onDragCancel = {
                draggingSubIndex.intValue = -1
                dragTargetIndex.intValue = -1
                subDragOffset.floatValue = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                subDragOffset.floatValue += dragAmount.y
                dragTargetIndex.intValue = computeDragTarget(
                    draggingSubIndex.intValue,
                    subDragOffset.floatValue
                )
            }
        )
    }
}
