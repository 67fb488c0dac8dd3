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

class TodoItemContentAlt(private val items: List<Todo>, private val completeTodoWithEffect: (Todo?, View?) -> Unit, private val viewModel: TodoViewModel, private val onUserUpdated: () -> Unit, private val toggleSubTodoWithEffect: (Todo?, UUID?, Int?, View?) -> Unit, private val editingTodo: MutableState<Todo?>, private val todoToDelete: MutableState<Todo?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 2 and 4 record scope. If changed holds neither, compare now and mark 4 if scope
        // changed or 2 if it is the same.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Index uses bits 16 and 32 the same way.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when dirty and 147 is 146, meaning scope (2) and index (16) are unchanged.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must be in range for items, or List.get throws.
            val todo = items[index]

            composer.startReplaceGroup(-258940780)
            sourceInformation(composer, "CN(todo)*490@26278L295,494@26629L77,495@26754L22,496@26828L23,488@26164L792:TodoScreen.kt#xgazb7")

            // Each callback is remembered and rebuilt only when its captured inputs change.
            sourceInformationMarkerStart(composer, -562539106, "CC(remember):TodoScreen.kt#9igjgp")
            // A change of viewModel also rebuilds onComplete, though the lambda does not call it.
            val completeChanged = composer.changed(completeTodoWithEffect) or composer.changedInstance(todo) or composer.changedInstance(viewModel) or composer.changed(onUserUpdated)
            var completeCache = composer.rememberedValue()
            if (completeChanged || completeCache === Composer.Empty) {
                completeCache = { view: View?, _: Int? ->
                    completeTodoWithEffect(todo, view)
                    onUserUpdated()
                }
                composer.updateRememberedValue(completeCache)
            }
            val onComplete = completeCache as (View?, Int?) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -562528092, "CC(remember):TodoScreen.kt#9igjgp")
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

            sourceInformationMarkerStart(composer, -562524147, "CC(remember):TodoScreen.kt#9igjgp")
            val editChanged = composer.changedInstance(todo)
            var editCache = composer.rememberedValue()
            if (editChanged || editCache === Composer.Empty) {
                editCache = EditTodoLambda2(todo, editingTodo)
                composer.updateRememberedValue(editCache)
            }
            val onEdit = editCache as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -562521778, "CC(remember):TodoScreen.kt#9igjgp")
            val deleteChanged = composer.changedInstance(todo)
            var deleteCache = composer.rememberedValue()
            if (deleteChanged || deleteCache === Composer.Empty) {
                deleteCache = DeleteTodoLambda2(todo, todoToDelete)
                composer.updateRememberedValue(deleteCache)
            }
            val onDelete = deleteCache as () -> Unit
            sourceInformationMarkerEnd(composer)

            TodoItem(todo = todo, onComplete = onComplete, onToggleSubTodo = onToggleSubTodo, onStartFocus = null, onEdit = onEdit, onDelete = onDelete, modifier = with(scope) { Modifier.animateItem() }, composer, Todo.`$stable`, 8)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
