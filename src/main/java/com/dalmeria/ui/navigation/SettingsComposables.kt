/*
 * Composable bodies for the settings, cache-management and changelog routes. Each uses
 * navController.popBackStack as its back action. The two screens with state get their view models
 * through NovelViewModelFactory, built from the shared container.
 */
package com.dalmeria.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.dalmeria.di.AppContainer
import com.dalmeria.ui.NovelViewModelFactory
import com.dalmeria.ui.screens.cache.CacheManageScreen
import com.dalmeria.ui.screens.cache.CacheManageViewModel
import com.dalmeria.ui.screens.settings.ChangelogScreen
import com.dalmeria.ui.screens.settings.SettingsScreen
import com.dalmeria.ui.screens.settings.SettingsViewModel

/** 路由 "settings"：设置页，可进入缓存管理与更新日志。 */
@Composable
fun settingsScreen(container: AppContainer, navController: NavHostController) {
    // viewModel() is scoped to the current back-stack entry, so the factory lambda builds a
    // SettingsViewModel once per entry and recompositions reuse it.
    val vm: SettingsViewModel = viewModel(factory = NovelViewModelFactory(container) { SettingsViewModel(it.preferencesManager) })
    // The navigate targets are the route strings named on cacheManageScreen and changelogScreen
    // below.
    SettingsScreen(
        viewModel = vm,
        onBack = { navController.popBackStack() },
        onOpenCacheManage = { navController.navigate("cache_manage") },
        onOpenChangelog = { navController.navigate("changelog") }
    )
}

/** 路由 "cache_manage"：章节缓存管理。 */
@Composable
fun cacheManageScreen(container: AppContainer, navController: NavHostController) {
    // The cache view model needs only the chapter cache repository from the container.
    val vm: CacheManageViewModel = viewModel(factory = NovelViewModelFactory(container) { CacheManageViewModel(it.chapterCacheRepository) })
    CacheManageScreen(viewModel = vm, onBack = { navController.popBackStack() })
}

/** 路由 "changelog"：更新日志。 */
@Composable
fun changelogScreen(navController: NavHostController) {
    // The changelog screen has no view model; it only needs a way back.
    ChangelogScreen(onBack = { navController.popBackStack() })
}
