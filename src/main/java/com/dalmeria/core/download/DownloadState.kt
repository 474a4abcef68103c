/*
 * One snapshot of a download's progress, busy flag, message and outcome.
 */
package com.dalmeria.core.download

data class DownloadState(
    val progress: Float = 0f,        // 0 ~ 1
    val isDownloading: Boolean = false,
    val message: String? = null,
    val success: Boolean = false
)
