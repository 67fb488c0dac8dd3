/*
 * Three named auth steps; their declaration order fixes their ordinal values.
 */
package com.bellerio.test.ui.screens

internal enum class AuthStep { AUTH, RECOVER, RESET }
