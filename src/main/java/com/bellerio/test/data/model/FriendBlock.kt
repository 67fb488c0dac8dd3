/*
 * Carries a single blocked flag for a friend.
 */
package com.bellerio.test.data.model

data class FriendBlock(val blocked: Boolean)
