/*
 * Builds the app's navigation graph on one NavController that starts at "home" and maps each route
 * string to a screen. The home screen's callbacks turn user actions into navigations, using Routes
 * helpers for item and search routes and plain strings for fixed pages. Each other destination is
 * a wrapper built from the shared AppContainer and navController, so any screen can navigate
 * further on the same back stack. Item routes carry the item in a string path argument, and reader
 * and player routes add an integer chapterIndex.
 */
package com.dalmeria.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalmeria.di.AppContainer
import com.dalmeria.domain.model.SourceType
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.common.HomeScreen
import com.dalmeria.ui.screens.common.HomeViewModel

@Composable
fun AppNavHost(container: AppContainer) {
    // rememberNavController keeps one controller across recompositions, and every destination and
    // callback below navigates through it.
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "home") {
        composable("home") { entry ->
            val homeViewModel: HomeViewModel = viewModel(factory = NovelViewModelFactory(container) {
                HomeViewModel(it.progressRepository, it.contentRepository)
            })
            HomeScreen(
                viewModel = homeViewModel,
                onOpenNovel = { item -> navController.navigate(Routes.novelDetail(item)) },
                onOpenComic = { item -> navController.navigate(Routes.comicDetail(item)) },
                onOpenVideo = { item -> navController.navigate(Routes.videoDetail(item)) },
                onOpenBookshelf = { navController.navigate("bookshelf") },
                onOpenSources = { navController.navigate("source_manage") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenNovelSearch = { navController.navigate(Routes.novelSearch()) },
                onOpenComicSearch = { navController.navigate("comic_search") },
                onOpenVideoSearch = { navController.navigate("video_search") },
                onOpenHistory = { item, chapters, progress ->
                    NavCache.putChapters(item, chapters)
                    val startIndex = (progress?.index ?: 0).coerceAtLeast(0)
                    if (chapters.isEmpty() || progress == null) {
                        // History falls back to the detail page when there are no chapters or no
                        // saved progress. The chapters were already put in NavCache above, so that
                        // happens on both paths.
                        when (item.type) {
                            SourceType.NOVEL -> navController.navigate(Routes.novelDetail(item))
                            SourceType.COMIC -> navController.navigate(Routes.comicDetail(item))
                            SourceType.VIDEO -> navController.navigate(Routes.videoDetail(item))
                        }
                    } else {
                        // With chapters and progress, the reader or player opens at the saved
                        // chapter. A progress index of 5 gives startIndex 5, while a negative
                        // index such as -1 is clamped to 0 first.
                        when (item.type) {
                            SourceType.NOVEL -> navController.navigate(Routes.dalmeRia(item, startIndex))
                            SourceType.COMIC -> navController.navigate(Routes.comicReader(item, startIndex))
                            SourceType.VIDEO -> navController.navigate(Routes.videoPlayer(item, startIndex))
                        }
                    }
                }
            )
        }
        // Destinations use differing call shapes: some wrappers are invoked with the entry inside
        // with, others get the block's receiver this and the entry.
        composable("bookshelf") { entry -> with(BookShelfComposable(container, navController)) { invoke(entry) } }
        composable("source_manage") { entry -> SourceManageComposable(container, navController)(this, entry) }
        // These screens read no route arguments, so the back stack entry goes unused.
        composable("source_import") { entry -> sourceImportScreen(container, navController) }
        composable("settings") { entry -> settingsScreen(container, navController) }
        composable("cache_manage") { entry -> cacheManageScreen(container, navController) }
        composable("changelog") { entry -> changelogScreen(navController) }
        // keyword is an optional query argument, so "novel_search" with no query also matches this
        // route.
        composable(
            route = "novel_search?keyword={keyword}",
            arguments = listOf(
                navArgument("keyword") {
                    type = NavType.StringType
                    // When the query is absent, keyword is read as this default.
                    defaultValue = ""
                }
            )
        ) { entry -> with(NovelSearchDestination(container, navController)) { Content(entry) } }
        // item fills a single path segment, so the string Routes.novelDetail puts there must not
        // contain a raw slash, or the route will not match.
        composable(
            route = "novel_detail/{item}",
            arguments = listOf(navArgument("item") { type = NavType.StringType })
        ) { entry -> NovelDetailDestination(container, navController)(this, entry) }
        // chapterIndex is parsed as an Int, so Routes.dalmeRia must put a whole number in that
        // segment or the route will not match.
        composable(
            route = "novel_reader/{item}/{chapterIndex}",
            arguments = listOf(
                navArgument("item") { type = NavType.StringType },
                navArgument("chapterIndex") { type = NavType.IntType }
            )
        ) { entry -> DalmeRiaDestination(container, navController)(this, entry) }
        // Unlike novel search, comic search takes no keyword argument.
        composable("comic_search") { entry -> ComicSearchDestination(container, navController)(this, entry) }
        composable(
            route = "comic_detail/{item}",
            arguments = listOf(navArgument("item") { type = NavType.StringType })
        ) { entry -> with(ComicDetailComposable(container, navController)) { invoke(entry) } }
        // chapterIndex is an IntType here too, so Routes.comicReader must put a whole number in
        // that segment.
        composable(
            route = "comic_reader/{item}/{chapterIndex}",
            arguments = listOf(
                navArgument("item") { type = NavType.StringType },
                navArgument("chapterIndex") { type = NavType.IntType }
            )
        ) { entry -> with(ComicReaderComposable(container, navController)) { invoke(entry) } }
        composable("video_search") { entry -> VideoSearchComposable(container, navController)(this, entry) }
        // This route has the same one-segment item shape as the novel and comic detail routes.
        composable(
            route = "video_detail/{item}",
            arguments = listOf(navArgument("item") { type = NavType.StringType })
        ) { entry -> VideoDetailComposable(container, navController)(this, entry) }
        // Routes.videoPlayer must fill the last segment with a whole number, or the route will not
        // match.
        composable(
            route = "video_player/{item}/{chapterIndex}",
            arguments = listOf(
                navArgument("item") { type = NavType.StringType },
                navArgument("chapterIndex") { type = NavType.IntType }
            )
        ) { entry -> VideoPlayerComposable(container, navController)(this, entry) }
    }
}
