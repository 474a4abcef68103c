package com.dalmeria.core.network

import java.io.IOException

/** 网络请求失败：HTTP 状态非 2xx、请求超时或网址无效 */
class NetworkException(message: String, cause: Throwable? = null) : IOException(message, cause)
