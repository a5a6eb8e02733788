/*
 * Masks the values of password= and username= parameters in a message, then cuts it to 200
 * characters for display.
 */
@file:JvmName("NetKt")

package com.vellalix.player.data

/** Sanitize text shown to the user: strip obvious credential query params + cap length. */
fun sanitizeForDisplay(msg: String?): String {
    if (msg.isNullOrBlank()) return ""
    val s = msg
        .replace(Regex("(?i)(password=)[^&\\s'\"]+"), "$1•••")
        .replace(Regex("(?i)(username=)[^&\\s'\"]+"), "$1•••")
    return s.take(200)
}
