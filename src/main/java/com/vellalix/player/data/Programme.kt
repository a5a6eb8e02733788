/*
 * An immutable value holding start and stop as Long, a title, and a description that defaults to
 * empty.
 */
package com.vellalix.player.data

data class Programme(val start: Long, val stop: Long, val title: String, val desc: String = "")
