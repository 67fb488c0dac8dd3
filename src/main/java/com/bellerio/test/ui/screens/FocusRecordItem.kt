package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R
import com.bellerio.test.network.StudyTimelineDto

/** Fixed accent of the focus tab (ongoing badge, streak flame). */
internal val FOCUS_YELLOW = Color(0xFFF2B705)

/**
 * One row of the focus records: a focus session or (type "study_room") time in a study room. A
 * record without an end time is still going.
 */
@Composable
internal fun FocusRecordItem(dto: StudyTimelineDto) {
    // Only the exact type "study_room" counts as a room. Any other value, including null, is shown
    // as a focus session.
    val isRoom = dto.type == "study_room"
    // A null elapsedSeconds is shown as a zero duration.
    val duration = formatSummaryDuration(dto.elapsedSeconds ?: 0)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(if (isRoom) R.string.focus_record_type_study_room else R.string.focus_record_type_focus),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(8.dp))
                // "2025-05-01T08:30:00" shows as "05-01 08:30".
                Text(
                    dto.startTime.orEmpty().replace('T', ' ').drop(5).take(11),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // Only a null endTime marks the record as ongoing. Any non-null value, even an
                // empty string, hides the badge.
                if (dto.endTime == null) {
                    Surface(shape = RoundedCornerShape(50), color = FOCUS_YELLOW.copy(alpha = 0.15f)) {
                        ComposableSingletonsFocusScreen.ongoingBadge()
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                when {
                    !isRoom -> stringResource(R.string.focus_record_duration, duration)
                    // A room record with no name, or a blank one, uses the room-specific wording.
                    // A named room puts the name first, followed by " · " and the duration text.
                    dto.roomName.isNullOrBlank() -> stringResource(R.string.focus_record_study_duration_room, duration)
                    else -> dto.roomName + " · " + stringResource(R.string.focus_record_study_duration, duration)
                },
                fontSize = 13.sp
            )
            Spacer(Modifier.height(2.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The target is converted to whole minutes by integer division: 1500 s shows as 25
                // and 90 s as 1. Room records never show a target.
                val target = dto.targetSeconds ?: 0
                if (!isRoom && target > 0) {
                    RecordNote(stringResource(R.string.focus_record_target, target / 60))
                }
                val todoCount = dto.todoIds.orEmpty().split(',').count { it.isNotBlank() }
                if (todoCount > 0) RecordNote(stringResource(R.string.focus_record_todo_count, todoCount))
                // The score note is always shown, even at 0. The bonus note appears only when the
                // bonus is positive, and it uses the accent colour.
                RecordNote(stringResource(R.string.focus_record_score, dto.earnedScore ?: 0))
                val bonus = dto.bonusScore ?: 0
                if (bonus > 0) RecordNote(stringResource(R.string.focus_record_bonus, bonus), FOCUS_YELLOW)
            }
        }
    }
}

@Composable
private fun RecordNote(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(text, color = color, fontSize = 11.sp)
}
