package com.vellalix.player.data

/** Subscription/account info (no password included). */
data class UserInfo(
    val username: String,
    val status: String,
    val expDate: String,
    val maxConnections: String,
    val message: String
)
