/*
 * Plays a video episode with an ExoPlayer that this composable creates and owns, drawn on a
 * SurfaceView. VideoPlayerViewModel drives the loading, error, playing, title and episode-list
 * state. The player is attached to the view model when the screen enters. On disposal, progress is
 * saved in the application scope before the player is released. init runs again whenever item or
 * currentEpisode changes. The overlay taps, the play button and the episode rows all act through
 * the view model rather than on the player directly.
 */
package com.dalmeria.ui.screens.video

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import com.dalmeria.DalmeRiaApp
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem

/**
 * 视频播放页：ExoPlayer 画到 SurfaceView 上；单击播放/暂停，长按快进；下方为剧集列表。
 * 离开时先保存播放位置，再释放播放器。
 */
@Composable
fun VideoPlayerScreen(
    viewModel: VideoPlayerViewModel,
    item: MediaItem,
    episodes: List<ChapterItem>,
    currentEpisode: ChapterItem,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one player for as long as this composable stays in composition; it is not
    // rebuilt on recomposition and is released only in onDispose below.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Keyed on player, which never changes, so attach and dispose each run once for the player's
    // life.
    DisposableEffect(player) {
        viewModel.attachPlayer(player)
        onDispose {
            // viewModelScope 可能已随返回取消：在应用作用域里保存
            viewModel.saveCurrentProgress((context.applicationContext as DalmeRiaApp).applicationScope)
            player.release()
        }
    }
    // episodes is read only when item or currentEpisode changes; a new list alone does not re-run
    // init.
    LaunchedEffect(item, currentEpisode) { viewModel.init(item, episodes, currentEpisode) }

    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val episodeTitle by viewModel.episodeTitle.collectAsState()
    val episodeList by viewModel.episodes.collectAsState()

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", color = Color.White, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            // Blank parts are dropped, so with no episode title only the item title shows, with no
            // trailing " · ".
            Text(listOf(item.title, episodeTitle).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.White, maxLines = 1)
        }
        // The video area is fixed at 16:9 of the screen width, whatever the video's own aspect
        // ratio.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            // The factory runs once, binding the player to the SurfaceView as it is created.
            AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
            // 覆盖层接收手势：单击播放/暂停，长按快进
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                // Keyed on Unit, so the gesture detector is set up once and keeps the lambdas
                // captured at first composition.
                detectTapGestures(onTap = { viewModel.togglePlay() }, onLongPress = { viewModel.seekForwardBy() })
            })
            // Drawn above the gesture overlay; the spinner and the error text can appear together.
            if (loading) CircularProgressIndicator(color = Color.White)
            error?.let { Text(it, color = Color.White) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::togglePlay) {
                Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放", tint = Color.White)
            }
            // The figure in this hint is fixed text; the actual seek step comes from
            // seekForwardBy's default.
            Text("长按画面快进 10 秒", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // The current episode is found by comparing titles, so episodes with the same title
            // are all highlighted.
            items(episodeList) { ep ->
                Text(ep.title, color = if (ep.title == episodeTitle) Color(0xFF8AB4F8) else Color.White,
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.playEpisode(ep) }.padding(16.dp, 12.dp))
            }
        }
    }
}
