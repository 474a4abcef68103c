/*
 * Saves resolved media content under a downloads folder and reports the outcome as a flow of
 * DownloadState values. download first emits a busy state, then picks a helper by the item's type.
 * Each helper writes one file or folder and returns it, or throws when its content is missing. Any
 * error becomes a failed final state instead of escaping the flow.
 */
package com.dalmeria.core.download

import android.content.Context
import com.dalmeria.core.network.HttpClient
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 将已解析的媒体内容保存到本地存储。
 *
 * - 小说：正文文本保存为 .txt
 * - 视频：下载视频地址对应的文件
 * - 漫画：下载各页图片到以标题命名的文件夹
 */
class DownloadManager(private val context: Context) {

    /** 下载根目录位于应用外部私有目录下，卸载时随应用清理。 */
    private fun getDownloadRoot(): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")

    /**
     * 执行下载并通过 [DownloadState] 流返回进度。
     */
    fun download(item: MediaItem, content: ContentResult): Flow<DownloadState> = flow {
        emit(DownloadState(isDownloading = true))
        // Network and file errors end the flow with a failure message; progress is 1 either way.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                when (item.type) {
                    SourceType.NOVEL -> downloadNovel(item, content)
                    SourceType.COMIC -> downloadComic(item, content)
                    SourceType.VIDEO -> downloadVideo(item, content)
                }
            }
        }
        result.onSuccess { file ->
            emit(DownloadState(progress = 1f, isDownloading = false, message = "已保存：${file.absolutePath}", success = true))
        }.onFailure { e ->
            emit(DownloadState(progress = 1f, isDownloading = false, message = "下载失败：${e.message}", success = false))
        }
    }.flowOn(Dispatchers.IO)

    private fun downloadNovel(item: MediaItem, content: ContentResult): File {
        val text = content.novelText ?: throw IllegalStateException("正文内容为空")
        val dir = File(getDownloadRoot(), "novel")
        val fileName = sanitize(item.title) + ".txt"
        val target = File(dir, fileName)
        // The novel folder may not exist yet, and writeText cannot create it.
        target.parentFile?.mkdirs()
        target.writeText(text, Charsets.UTF_8)
        return target
    }

    private fun downloadComic(item: MediaItem, content: ContentResult): File {
        // A null image list fails the same way as an empty one.
        val images = content.comicImages ?: emptyList()
        if (images.isEmpty()) throw IllegalStateException("漫画图片为空")
        val dir = File(getDownloadRoot(), "comic/" + sanitize(item.title))
        dir.mkdirs()
        images.forEachIndexed { index, url ->
            val ext = url.substringBefore('?').substringAfterLast('.', "jpg").let { if (it.length > 5) "jpg" else it }
            // Index 0 becomes 001, so pages sort in reading order by name.
            val file = File(dir, String.format("%03d.$ext", index + 1))
            HttpClient.downloadFile(url, file)
        }
        return dir
    }

    private fun downloadVideo(item: MediaItem, content: ContentResult): File {
        val videoUrl = content.videoUrl ?: throw IllegalStateException("视频地址为空")
        val dir = File(getDownloadRoot(), "video")
        dir.mkdirs()
        // Same extension rule as comics, with mp4 as the fallback.
        val ext = videoUrl.substringBefore('?').substringAfterLast('.', "mp4").let { if (it.length > 5) "mp4" else it }
        val target = File(dir, sanitize(item.title) + "." + ext)
        HttpClient.downloadFile(videoUrl, target, content.videoHeaders)
        return target
    }

    /**
     * Swaps characters that file names forbid for underscores, so "A/B" becomes "A_B".
     */
    private fun sanitize(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
}
