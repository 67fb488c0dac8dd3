/*
 * Wraps the version code sent as the body of a reward claim.
 */
package com.bellerio.test.network

data class VersionRewardRequest(
    val versionCode: Int
)
