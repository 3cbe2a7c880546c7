package com.rennofen.guardian

/** One stored alert; [photoPath] is the local photo file, or null when there is none. */
data class AlertItem(
    val id: String,
    val time: Long,
    val title: String,
    val message: String,
    val photoPath: String?,
    val priority: Int
)
