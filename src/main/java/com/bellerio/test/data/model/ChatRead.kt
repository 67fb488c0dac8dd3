/*
 * Wraps a single peer id, the only field this payload carries.
 */
package com.bellerio.test.data.model

data class ChatRead(val peerId: Long)
