/*
 * Closed set of sign-in outcomes, so a when over them needs no else.
 */
package com.vellalix.player.data

sealed class AuthResult {
    data class Success(val user: UserInfo) : AuthResult()
    data class Failed(val message: String) : AuthResult()
    data class NetworkError(val message: String, val detail: String = "") : AuthResult()
}
