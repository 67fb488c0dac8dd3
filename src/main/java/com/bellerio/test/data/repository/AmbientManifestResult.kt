package com.bellerio.test.data.repository

import com.bellerio.test.data.model.AmbientTrack

/** 曲库清单拉取结果 */
data class AmbientManifestResult(
    val tracks: List<AmbientTrack> = emptyList(),
    /** 是否回退使用了本地缓存的清单 */
    val fromCache: Boolean = false,
    /** 远端拉取失败时的原因（有缓存时仍会给出） */
    val error: String? = null
)
