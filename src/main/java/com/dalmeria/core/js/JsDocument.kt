package com.dalmeria.core.js

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.annotations.JSConstructor
import org.mozilla.javascript.annotations.JSFunction

/**
 * jsoup Document 的 Rhino ScriptableObject 封装。
 * 提供 querySelector / querySelectorAll / text / html 四个方法。
 */
class JsDocument @JSConstructor constructor(html: String) : ScriptableObject() {
    /** ScriptableObject.defineClass 需要无参构造器（用于原型对象） */
    constructor() : this("")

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
        ?.let { JsElement(it).bindTo(getTopLevelScope(this)) } ?: Context.getUndefinedValue()

    @JSFunction
    fun querySelectorAll(selector: String): Any {
        val elements = doc.select(selector)
        // A real JS array of the scope, so map/forEach/for…of work; zero matches give an empty array.
        val scope = getTopLevelScope(this)
        return Context.getCurrentContext().newArray(scope, elements.map { JsElement(it).bindTo(scope) }.toTypedArray<Any>())
    }

    @JSFunction
    fun text(): String = doc.text()

    @JSFunction
    fun html(): String = doc.html()
}
