package com.vellalix.player.data

import java.net.URLEncoder

private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
