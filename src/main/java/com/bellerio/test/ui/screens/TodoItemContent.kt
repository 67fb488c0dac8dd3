package com.bellerio.test.ui.screens

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import java.util.UUID

import com.bellerio.test.data.model.Todo
import com.bellerio.test.viewmodel.TodoViewModel

class TodoItemContent(private val items: List<Todo>, private val completeTodoWithEffect: (Todo?, View?) -> Unit, private val viewModel: TodoViewModel, private val onUserUpdated: () -> Unit, private val toggleSubTodoWithEffect: (Todo?, UUID?, Int?, View?) -> Unit, private val onStartFocusWithTodo: (Todo?) -> Unit, private val editingTodo: MutableState<Todo?>, private val todoToDelete: MutableState<Todo?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 2 and 4 record scope. If changed holds neither, compare now and mark 4 if scope
        // changed or 2 if it is the same.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Index uses bits 16 and 32 (mask 48) the same way.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // dirty and 147 equals 146 only when scope (2) and index (16) are marked unchanged. Then
        // the body may skip, and skipToGroupEnd keeps the last output.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must be valid for items, or List.get throws.
            val todo = items[index]

            // The remembered slots below are read in a fixed order, so every remember block must
            // run unconditionally and in this sequence.
            composer.startReplaceGroup(1483458843)
            sourceInformation(composer, "CN(todo)*468@24690L322,472@25064L77,473@25208L30,474@25302L22,475@25384L23,466@24571L959:TodoScreen.kt#xgazb7")

            // Each callback is remembered and rebuilt only when its captured inputs change.
            sourceInformationMarkerStart(composer, 1156235339, "CC(remember):TodoScreen.kt#9igjgp")
            // viewModel is part of the check, so a new view model also rebuilds onComplete, even
            // though the lambda does not call it.
            val completeChanged = composer.changed(completeTodoWithEffect) or composer.changedInstance(todo) or composer.changedInstance(viewModel) or composer.changed(onUserUpdated)
            var completeCache = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on the item's first composition.
            if (completeChanged || completeCache === Composer.Empty) {
                // The Int argument is ignored. The effect runs first, then onUserUpdated.
                completeCache = { view: View?, _: Int? ->
                    completeTodoWithEffect(todo, view)
                    onUserUpdated()
                }
                composer.updateRememberedValue(completeCache)
            }
            val onComplete = completeCache as (View?, Int?) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1156247062, "CC(remember):TodoScreen.kt#9igjgp")
            val toggleChanged = composer.changed(toggleSubTodoWithEffect) or composer.changedInstance(todo)
            var toggleCache = composer.rememberedValue()
            if (toggleChanged || toggleCache === Composer.Empty) {
                toggleCache = { subTodoId: UUID?, countChange: Int?, view: View? ->
                    toggleSubTodoWithEffect(todo, subTodoId, countChange, view)
                }
                composer.updateRememberedValue(toggleCache)
            }
            val onToggleSubTodo = toggleCache as (UUID?, Int?, View?) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1156251623, "CC(remember):TodoScreen.kt#9igjgp")
            val startFocusChanged = composer.changed(onStartFocusWithTodo) or composer.changedInstance(todo)
            var startFocusCache = composer.rememberedValue()
            if (startFocusChanged || startFocusCache === Composer.Empty) {
                startFocusCache = {
                    onStartFocusWithTodo(todo)
                }
                composer.updateRememberedValue(startFocusCache)
            }
            val onStartFocus = startFocusCache as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1156254623, "CC(remember):TodoScreen.kt#9igjgp")
            val editChanged = composer.changedInstance(todo)
            var editCache = composer.rememberedValue()
            if (editChanged || editCache === Composer.Empty) {
                editCache = {
                    editingTodo.value = todo
                }
                composer.updateRememberedValue(editCache)
            }
            val onEdit = editCache as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1156257248, "CC(remember):TodoScreen.kt#9igjgp")
            val deleteChanged = composer.changedInstance(todo)
            var deleteCache = composer.rememberedValue()
            if (deleteChanged || deleteCache === Composer.Empty) {
                deleteCache = {
                    todoToDelete.value = todo
                }
                composer.updateRememberedValue(deleteCache)
            }
            val onDelete = deleteCache as () -> Unit
            sourceInformationMarkerEnd(composer)

            // Default mask 0 means every parameter, onStartFocus included, is passed explicitly.
            TodoItem(todo = todo, onComplete = onComplete, onToggleSubTodo = onToggleSubTodo, onStartFocus = onStartFocus, onEdit = onEdit, onDelete = onDelete, modifier = with(scope) { Modifier.animateItem() }, composer, Todo.`$stable`, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
