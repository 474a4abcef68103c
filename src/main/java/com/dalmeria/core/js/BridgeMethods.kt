/*
 * Exposes static functions that scripts can call: an HTTP GET through HttpClient, the same GET
 * with headers read from a JS object, HTML parsing into a JsDocument, and debug logging. Network
 * and IO exceptions pass straight back to the script's caller. parseHtml binds its result to the
 * top scope of the current call, so it works only while a script is running.
 */
package com.dalmeria.core.js

import android.util.Log
import com.dalmeria.core.network.HttpClient
import com.dalmeria.core.network.NetworkException
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Undefined
import java.io.IOException

/**
 * 书源 JS 注入的原生方法。
 * 用 @JvmStatic 静态方法，通过 FunctionObject 注入 Rhino scope。
 */
object BridgeMethods {

    /** HTTP GET */
    @JvmStatic
    @Throws(NetworkException::class, IOException::class)
    fun fetch(url: String): String = HttpClient.get(url)

    /** HTTP GET 带自定义请求头 */
    @JvmStatic
    @Throws(NetworkException::class, IOException::class)
    fun fetchWithHeaders(url: String, headers: Scriptable): String {
        val headerMap = mutableMapOf<String, String>()
        for (id in headers.ids) {
            val key = id as String
            val value = headers.get(key, headers)
            // Null and undefined values are dropped, so {a: undefined} sends no "a" header, while
            // other values are converted with Context.toString, e.g. 5 becomes "5".
            if (value != null && value !is Undefined) {
                headerMap[key] = Context.toString(value)
            }
        }
        return HttpClient.get(url, headerMap)
    }

    /** HTML 解析，返回 JsDocument（支持 querySelector 等 DOM 操作） */
    @JvmStatic
    fun parseHtml(html: String): JsDocument =
        JsDocument(html).bindTo(ScriptRuntime.getTopCallScope(Context.getCurrentContext()))

    /** 日志输出 */
    @JvmStatic
    fun log(msg: String) { Log.d("SourceJsEngine", msg) }
}
