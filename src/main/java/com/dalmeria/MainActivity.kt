/*
 * Hosts the whole Compose UI. onCreate takes the app container, turns the stored theme mode into a
 * dark flag and wraps the navigation graph in the theme. readerViewModel is state that other code
 * sets and clears. onKeyDown reads it on each key press, so the volume keys turn pages only while
 * it is non-null and its volumePage setting is on.
 */
package com.dalmeria

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.ui.navigation.AppNavHost
import com.dalmeria.ui.screens.novel.DalmeRiaViewModel
import com.dalmeria.ui.theme.DalmeRiaTheme

/**
 * 启动页：主题跟随设置中的主题模式（浅色 / 深色 / 跟随系统），内容为应用导航图。
 */
class MainActivity : ComponentActivity() {

    /** 阅读器显示时由阅读页登记，供音量键翻页使用；离开阅读器时置空。 */
    var readerViewModel: DalmeRiaViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application object must be a DalmeRiaApp, or this cast throws; the same container is
        // handed to the navigation graph.
        val container = (application as DalmeRiaApp).container
        setContent {
            // Until the preference flow emits, the system mode is used, so the first frame follows
            // the device setting.
            val mode by container.preferencesManager.darkThemeModeFlow
                .collectAsState(initial = PreferencesManager.THEME_MODE_SYSTEM)
            // Any stored value other than the light or dark constants falls through to the system
            // setting.
            val dark = when (mode) {
                PreferencesManager.THEME_MODE_LIGHT -> false
                PreferencesManager.THEME_MODE_DARK -> true
                else -> isSystemInDarkTheme()
            }
            DalmeRiaTheme(darkTheme = dark) { AppNavHost(container) }
        }
    }

    /** 音量键翻页：仅在阅读器显示且设置开启时接管音量键。 */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Copied to a local so that the null check and the calls below use the same instance.
        val reader = readerViewModel
        if (reader != null && reader.volumePage.value) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> { reader.volumePrevPage(); return true }
                KeyEvent.KEYCODE_VOLUME_DOWN -> { reader.volumeNextPage(); return true }
            }
        }
        // Other keys go to default handling, and so do volume keys that are not taken here, which
        // then change the volume as usual.
        return super.onKeyDown(keyCode, event)
    }
}
