/*
 * A sealed set of navigation destinations, so a when over AppScreen must cover every screen. Most
 * screens are singleton objects that carry no arguments.
 */
package com.bellerio.test

/**
 * 页面导航
 */
sealed class AppScreen {
    object Auth : AppScreen()
    object Main : AppScreen()
    object Settings : AppScreen()
    object Help : AppScreen()
    object About : AppScreen()
    object Mall : AppScreen()
    object MyItems : AppScreen()
    object Team : AppScreen()
    object Challenge : AppScreen()
    object Badge : AppScreen()
    object Share : AppScreen()
    object Vip : AppScreen()
    object ProfileDetail : AppScreen()
    object Reminder : AppScreen()
    object ChatList : AppScreen()
    object Friends : AppScreen()
    object Activity : AppScreen()
    object Cost : AppScreen()
    /**
     * Data class equality means two Chat screens for the same peer id, name and avatar compare
     * equal. The avatar may be null.
     */
    data class Chat(val peerId: Long, val peerName: String, val peerAvatar: String?) : AppScreen()
    /**
     * Carries the target friend's id, name and optional avatar into the VIP gift screen.
     */
    data class GiftVip(val friendId: Long, val friendName: String, val friendAvatar: String?) : AppScreen()
    object StudyRoom : AppScreen()
}
