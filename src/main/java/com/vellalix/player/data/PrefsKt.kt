@file:JvmName("PrefsKt")

package com.vellalix.player.data

import org.json.JSONArray

fun JSONArray.toChannelList(): List<Channel> =
    (0 until length()).mapNotNull { optJSONObject(it)?.let { o -> Channel.fromJson(o) } }

fun JSONArray.toCategoryList(): List<Category> =
    (0 until length()).mapNotNull { optJSONObject(it)?.let { o -> Category(o.optString("category_id"), o.optString("category_name")) } }
