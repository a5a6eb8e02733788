package com.vellalix.player.data

import java.io.IOException

/** Thrown by Net when the server returns a non-2xx HTTP response (carries the code). */
class HttpStatusException(val code: Int) : IOException("HTTP $code")
