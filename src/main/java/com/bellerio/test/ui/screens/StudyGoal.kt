/*
 * Goal record; duration defaults to 25 minutes and target to 30 points.
 */
package com.bellerio.test.ui.screens

data class StudyGoal(val type: String, val durationMinutes: Int = 25, val targetPoints: Int = 30)
