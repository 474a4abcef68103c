/*
 * Exercises VideoPlayerScreen and VideoDetailViewModel with the video sample source served by
 * StubSite. The tests check that the source's headers reach the site for playback and for
 * download, that the play position is saved and restored, and that a slow earlier episode load
 * does not replace a later choice. setUp imports the source, loads the episode list of v1 and sets
 * the activity content once. Each test then shows or hides the player by swapping the view model
 * held in Compose state.
 */
package com.dalmeria.ui.screens.video

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.dalmeria.MainActivity
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.MediaTestSupport.app
import com.dalmeria.ui.screens.MediaTestSupport.awaitDownload
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import com.dalmeria.ui.screens.MediaTestSupport.settle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The real player screen (ExoPlayer on a SurfaceView) hosted in MainActivity, against the stub site. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerAndDetailTest {
    private lateinit var site: StubSite
    private lateinit var item: MediaItem
    private lateinit var episodes: List<ChapterItem>
    /**
     * Held in Compose state, so assigning a model recomposes the content set in setUp, and null
     * removes the player screen.
     */
    private var vm: VideoPlayerViewModel? by mutableStateOf(null)

    @Before fun setUp() {
        site = StubSite.start()
        // 示例视频源的 Referer 之外再要求一个 User-Agent
        val raw = site.sample("video.json").replace("\"Referer\"", "\"User-Agent\": \"StubAgent/1\", \"Referer\"")
        item = importAndFind(site, "video.json", SourceType.VIDEO, Catalogue.find("v1")!!.title, raw)
        episodes = runBlocking { container.contentRepository.chapterList(item) }
        Robolectric.buildActivity(MainActivity::class.java).setup().get().setContent {
            // Always plays episodes[1], the second episode, whose file the site serves at
            // /media/v1/2.mp4.
            vm?.let { VideoPlayerScreen(it, item, episodes, episodes[1], onBack = {}) }
        }
    }

    @After fun tearDown() = site.stop()

    /**
     * Replaced on each open, so each visit has its own store, and clearing it ends only that
     * visit's view model.
     */
    private var store = ViewModelStore()

    /** Shows the player screen with a new view model (as a new visit would) and waits for the episode request. */
    private fun open(): VideoPlayerViewModel {
        // Counts requests first, so the wait below accepts only a request made after this open.
        val before = site.requests.size
        store = ViewModelStore()
        val model = ViewModelProvider(store, NovelViewModelFactory(container) {
            VideoPlayerViewModel(it.contentRepository, it.progressRepository)
        })[VideoPlayerViewModel::class.java]
        vm = model
        awaitThat("episode file request") { site.requests.drop(before).any { it.path == "/media/v1/2.mp4" } }
        return model
    }

    @Test fun playerAsksTheSiteForTheEpisodeWithTheSourceHeaders() {
        open()
        // The headers that the content repository gives for the episode are compared key by key
        // with those of the last request for its file.
        val sourceHeaders = runBlocking { container.contentRepository.content(episodes[1]) }.videoHeaders
        assertEquals(setOf("User-Agent", "Referer"), sourceHeaders.keys)
        val hit = site.requests.last { it.path == "/media/v1/2.mp4" }
        sourceHeaders.forEach { (k, v) -> assertEquals(k, v, hit.headers[k]) }
    }

    @Test fun positionIsSavedOnLeavingAndRestoredOnReturn() {
        val first = open()
        awaitThat("player") { first.player != null }
        first.player!!.seekTo(42_000)
        // 离开播放页：返回时导航先清掉页面的 ViewModel（viewModelScope 随之取消），画面随后移除
        vm = null
        store.clear()
        // Polls the progress repository until it holds 42000 ms for the second episode's URL.
        awaitThat("saved position") {
            runBlocking { container.progressRepository.getProgress(item.sourceId, item.id) }
                ?.let { it.playPositionMs == 42_000L && it.chapterUrl == episodes[1].url } == true
        }
        // A fresh store and model have to seek back to the saved 42000 ms by themselves.
        val again = open()
        awaitThat("restored position") { again.player?.currentPosition == 42_000L }
    }

    @Test fun aSlowerEarlierEpisodeRequestDoesNotReplaceTheChosenEpisode() {
        val model = VideoPlayerViewModel(container.contentRepository, container.progressRepository)
        // Episode 1's URL is replaced with /slow?ms=800, which answers after 800 ms. Episode 3 is
        // requested straight after, and the later request has to win.
        model.loadEpisode(episodes[0].copy(url = "${site.baseUrl}/slow?ms=800"))
        model.loadEpisode(episodes[2])
        awaitThat("episode 3") { model.videoUrl.value == "${site.baseUrl}/media/v1/3.mp4" && !model.loading.value }
        // Waiting 1500 ms outlasts the 800 ms delay, so a late answer would already have arrived.
        // The error must still be null and the URL must stay on episode 3.
        settle(1500)
        assertNull(model.error.value)
        assertEquals("${site.baseUrl}/media/v1/3.mp4", model.videoUrl.value)
    }

    @Test fun detailDownloadSavesTheEpisodeFileWithTheSourceHeaders() {
        val vm = VideoDetailViewModel(container.contentRepository, container.bookRepository, container.downloadManager)
        vm.load(item)
        awaitThat("episodes") { vm.episodes.value.isNotEmpty() && !vm.loading.value }
        vm.downloadVideo()
        // The file is named after the title under downloads/video in the external files dir. The
        // request for episode 1's file has to carry the User-Agent added in setUp.
        val done = awaitDownload(vm.download)
        assertTrue(done.message, done.success)
        assertTrue(File(app.getExternalFilesDir(null), "downloads/video/${item.title}.mp4").length() > 0)
        assertEquals("StubAgent/1", site.requests.last { it.path == "/media/v1/1.mp4" }.headers["User-Agent"])
    }
}
