package com.dalmeria.core.js

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.annotations.JSFunction

/**
 * jsoup Document 的 Rhino ScriptableObject 封装。
 * 提供 querySelector / querySelectorAll / text / html 四个方法。
 */
class JsDocument(html: String) : ScriptableObject() {
    /**
     * The HTML is parsed once, at construction. Every query below runs against this same tree.
     */
    private val doc: Document = Jsoup.parse(html)

    override fun getClassName(): String = "JsDocument"

    /**
     * With no match, scripts get JS undefined rather than a Java null.
     */
    @JSFunction
    fun querySelector(selector: String): Any = doc.selectFirst(selector)
        ?.let { JsElement(it) } ?: Context.getUndefinedValue()

    @JSFunction
    fun querySelectorAll(selector: String): Any {
        val elements = doc.select(selector)
        // The array length is fixed to the match count, so zero matches give an empty array.
        val array = NativeArray(elements.size.toLong())
        Context.getCurrentContext()?.initSafeStandardObjects()
        elements.forEachIndexed { i, el -> array.put(i, array, JsElement(el)) }
        return array
    }

    @JSFunction
    fun text(): String = doc.text()

    @JSFunction
    fun html(): String = doc.html()
}
