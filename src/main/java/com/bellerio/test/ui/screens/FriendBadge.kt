package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

// ── 私有辅助结构 ───────────────────────────────────────────────────────────
internal data class FriendBadge(
    val index: Int,
    val color: Color
)
