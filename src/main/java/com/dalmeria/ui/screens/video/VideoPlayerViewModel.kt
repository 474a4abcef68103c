/*
 * Plays the episodes of one media item on an ExoPlayer that the UI attaches, and exposes URL,
 * loading, error, playing state and episode title as StateFlows. init records the item and its
 * episode list, then loads the starting episode. loadEpisode fetches the episode's content through
 * ContentRepository and passes the URL to play, which configures and starts the attached player.
 * If no player is attached when a fetch succeeds, play returns and nothing starts. currentItem and
 * currentEpisode are shared by loading and saving, so progress written through ProgressRepository
 * is keyed to the episode most recently requested.
 */
package com.dalmeria.ui.screens.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.domain.repository.ProgressRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VideoPlayerViewModel(
    private val contentRepository: ContentRepository,
    private val progressRepository: ProgressRepository
) : ViewModel() {

    /**
     * Written only when a fetch yields a non-empty URL; neither a new load nor a failure clears
     * it.
     */
    private val _videoUrl = MutableStateFlow<String?>(null)
    val videoUrl: StateFlow<String?> = _videoUrl.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // Episodes list for series navigation
    private val _episodes = MutableStateFlow<List<ChapterItem>>(emptyList())
    val episodes: StateFlow<List<ChapterItem>> = _episodes.asStateFlow()

    private val _episodeTitle = MutableStateFlow("")
    val episodeTitle: StateFlow<String> = _episodeTitle.asStateFlow()

    private var currentItem: MediaItem? = null
    private var currentEpisode: ChapterItem? = null
    private var loadJob: Job? = null

    // Player attached by the UI; kept here so its position can be saved
    var player: ExoPlayer? = null
        private set

    /**
     * Forwards the player's playing-state callbacks into isPlaying, so the UI reads that flow
     * instead of polling the player.
     */
    fun attachPlayer(player: ExoPlayer) {
        this.player = player
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }
        })
    }

    /**
     * Only this entry point asks for saved progress to be restored; later episode switches start
     * from the beginning.
     */
    fun init(item: MediaItem, episodes: List<ChapterItem>, episode: ChapterItem) {
        currentItem = item
        _episodes.value = episodes
        currentEpisode = episode
        _episodeTitle.value = episode.title
        loadEpisode(episode, restoreProgress = true)
    }

    fun loadEpisode(episode: ChapterItem, restoreProgress: Boolean = false) {
        currentEpisode = episode
        _episodeTitle.value = episode.title
        // A newer episode cancels the fetch still in flight, so a slower older one never plays.
        loadJob?.cancel()
        // The loading flag is set at the start of each load and cleared at its end, and any
        // earlier error is reset before the fetch.
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // runCatching also captures CancellationException, so ensureActive rethrows it for a
            // cancelled job; the stale job then neither reports an error nor plays, and skips
            // clearing the loading flag that the newer job owns.
            runCatching {
                contentRepository.content(episode)
            }.also { ensureActive() }.onSuccess { content ->
                val url = content.videoUrl
                // A successful fetch without a usable URL is reported as an error rather than
                // handed to the player.
                if (url.isNullOrEmpty()) {
                    _error.value = "未获取到播放地址"
                } else {
                    _videoUrl.value = url
                    play(url, content.videoHeaders, restoreProgress)
                }
            }.onFailure {
                _error.value = it.message ?: "加载失败"
            }
            _loading.value = false
        }
    }

    /**
     * Does nothing when no player has been attached yet.
     */
    private fun play(url: String, headers: Map<String, String>, restoreProgress: Boolean) {
        val exoPlayer = player ?: return
        val builder = androidx.media3.common.MediaItem.Builder().setUri(url)

        // Headers need a custom HTTP data source to be sent with each request; without headers the
        // default media item path is enough.
        if (headers.isNotEmpty()) {
            val factory = DefaultMediaSourceFactory(
                DefaultHttpDataSource.Factory()
                    // The agent is sent after the request properties, so a source's own User-Agent goes here.
                    .setUserAgent(headers["User-Agent"] ?: "DalmeRia/1.0")
                    .setDefaultRequestProperties(headers)
                    .setAllowCrossProtocolRedirects(true)
            )
            exoPlayer.setMediaSource(factory.createMediaSource(builder.build()))
        } else {
            exoPlayer.setMediaItem(builder.build())
        }
        // The player is prepared before any seek or play so that both act on the new media.
        exoPlayer.prepare()

        // The seek happens only when the stored entry is for this same episode URL and its
        // position is above zero. For example, 65000 ms saved for this URL seeks to 65000 ms,
        // while an entry for another episode starts from 0. Play is called in every case once the
        // lookup finishes.
        if (restoreProgress) {
            viewModelScope.launch {
                val item = currentItem ?: return@launch
                val episode = currentEpisode ?: return@launch
                val progress = progressRepository.getProgress(item.sourceId, item.id)
                val saved = progress?.playPositionMs ?: 0L
                if (progress != null && progress.chapterUrl == episode.url && saved > 0L) {
                    exoPlayer.seekTo(saved)
                }
                exoPlayer.play()
            }
        } else {
            exoPlayer.play()
        }
    }

    /** Seeks forward by [ms] (10 seconds by default), capped at the duration when it is known */
    fun seekForwardBy(ms: Long = 10000L) {
        val exoPlayer = player ?: return
        val currentPos = exoPlayer.currentPosition
        // An unknown duration is not positive, so no cap applies. With a position of 95000 and a
        // duration of 100000, a 10000 ms skip lands on 100000.
        val duration = exoPlayer.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val seekTo = (currentPos + ms).coerceAtMost(duration)
        exoPlayer.seekTo(seekTo)
    }

    fun togglePlay() {
        val exoPlayer = player ?: return
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
    }

    /**
     * The save must run before loadEpisode replaces currentEpisode; otherwise the old position
     * would be stored under the new episode.
     */
    fun playEpisode(episode: ChapterItem) {
        // 换集前保存正在播放这一集的位置
        saveProgress()
        loadEpisode(episode, restoreProgress = false)
    }

    /**
     * Saves nothing until init has set both the item and the episode. Without a player, the
     * position saved is 0. totalChapter is the size of the current episode list.
     */
    private fun saveProgress(scope: CoroutineScope = viewModelScope) {
        val item = currentItem ?: return
        val episode = currentEpisode ?: return
        // 位置在调用时读取：保存运行时播放器可能已释放
        val position = player?.currentPosition ?: 0L
        scope.launch {
            progressRepository.saveProgress(
                sourceId = item.sourceId,
                itemId = item.id,
                chapterUrl = episode.url,
                chapterTitle = episode.title,
                chapterIndex = episode.index,
                playPositionMs = position,
                itemType = "video",
                itemTitle = item.title,
                itemCover = item.cover,
                itemAuthor = item.author,
                totalChapter = _episodes.value.size
            )
        }
    }

    /**
     * 播放页离开时调用（见 VideoPlayerScreen）：此时 viewModelScope 可能已取消，
     * 故由调用方传入比 ViewModel 活得久的作用域；播放器随后由播放页释放。
     */
    fun saveCurrentProgress(scope: CoroutineScope = viewModelScope) = saveProgress(scope)
}
