package com.vellalix.player.data

/** Latest version info advertised by the update feed. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String
)
