/*
 * Builds each requested ViewModel by passing the container to the supplied create function.
 */
package com.dalmeria.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalmeria.di.AppContainer

/**
 * ViewModel 工厂：通过传入的函数由 AppContainer 创建 ViewModel。
 */
class NovelViewModelFactory<T : ViewModel>(
    private val container: AppContainer,
    private val create: (AppContainer) -> T
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
        // modelClass is ignored; whatever create returns is cast to VM.
        return create(container) as VM
    }
}
