/*
 * Models one live, movie or series entry and converts it to and from a JSONObject using the same
 * keys both ways, so fromJson reads back what toJson writes. Missing keys become empty strings or
 * 0 rather than throwing.
 */
package com.vellalix.player.data

import org.json.JSONObject

/** Unified model for live / movie / series items. */
data class Channel(
    val streamId: String,
    val name: String,
    val icon: String,
    val epgId: String,
    val categoryId: String,
    val num: Int = 0,
    val kind: String = "live",       // live | movie | series
    val ext: String = "",            // container extension
    val rating: String = "",
) {
    fun toJson() = JSONObject().apply {
        put("stream_id", streamId); put("name", name); put("stream_icon", icon)
        put("epg_channel_id", epgId); put("category_id", categoryId); put("num", num)
        put("kind", kind); put("container_extension", ext); put("rating", rating)
    }
    companion object {
        fun fromJson(o: JSONObject) = Channel(
            o.optString("stream_id"), o.optString("name"), o.optString("stream_icon"),
            o.optString("epg_channel_id"), o.optString("category_id"), o.optInt("num"),
            o.optString("kind").ifBlank {
                // A blank "kind" falls back to "stream_type": "vod" or "movie" gives movie,
                // "series" gives series, and anything else, including absent, gives live.
                when (o.optString("stream_type")) { "movie", "vod" -> "movie"; "series" -> "series"; else -> "live" }
            },
            o.optString("container_extension"), o.optString("rating")
        )
    }
}
