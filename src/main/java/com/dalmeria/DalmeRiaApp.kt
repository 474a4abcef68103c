/*
 * Creates the dependency container when the process starts, then restores sources in a background
 * coroutine so startup is not blocked.
 */
package com.dalmeria

import android.app.Application
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application 入口，负责创建并持有依赖容器。
 */
class DalmeRiaApp : Application() {

    /**
     * Assigned only in onCreate, so reading it earlier throws.
     */
    lateinit var container: AppContainer
        private set

    /** 应用级协程作用域，进程存活期间有效。 */
    val applicationScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // 启动时异步恢复书源。
        applicationScope.launch {
            // Restore errors are swallowed, and restoring runs only when the repository is a
            // SourceRepositoryImpl.
            runCatching {
                (container.sourceRepository as? SourceRepositoryImpl)
                    ?.restoreSources()
            }
        }
    }
}
