package com.bellerio.test.network

import retrofit2.http.POST

/** 激活奖励 Retrofit 接口。 */
interface ActivationApiService {
    /** 领取激活奖励。 */
    @POST("/api/activation/claim")
    suspend fun claim(): ActivationClaimDto
}
