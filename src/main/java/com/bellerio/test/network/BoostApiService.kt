/*
 * Declares Retrofit suspend calls that read the boost summary and card list and activate one card
 * by id.
 */
package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** 加速卡 */
interface BoostApiService {

    @GET("/api/boost/summary")
    suspend fun summary(): BoostSummaryDto

    @GET("/api/boost/cards")
    suspend fun cards(): List<BoostCardDto>

    /**
     * The id fills the {id} path segment, and the response is parsed as a single card.
     */
    @POST("/api/boost/cards/{id}/activate")
    suspend fun activate(@Path("id") id: Long): BoostCardDto
}
