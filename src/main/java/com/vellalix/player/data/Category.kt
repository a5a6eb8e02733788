package com.vellalix.player.data

/** A live, movie or series category of the panel: its category_id and category_name. */
data class Category(val id: String, val name: String)
