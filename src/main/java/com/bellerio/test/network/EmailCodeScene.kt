/*
 * Holds the two scene strings, register and recover, as compile-time constants.
 */
package com.bellerio.test.network

object EmailCodeScene {
    const val REGISTER = "register"
    const val RECOVER = "recover"
}
