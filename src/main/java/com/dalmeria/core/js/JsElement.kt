/*
 * Wraps a jsoup Element as a Rhino object whose annotated members scripts can use: text, html,
 * single-attribute lookup, an attribute-map getter and nested selectors. Each selector match
 * becomes a new JsElement passed through bindTo. bindTo sets its parent scope and the prototype
 * that defineClass registered under its class name, so the script sees its methods. JsDocument
 * uses the same helper. The prototype must already be registered in that scope, or the object has
 * no members.
 */
package com.dalmeria.core.js

import org.jsoup.nodes.Element
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.annotations.JSConstructor
import org.mozilla.javascript.annotations.JSFunction
import org.mozilla.javascript.annotations.JSGetter

/**
 * jsoup Element 的 Rhino ScriptableObject 封装。
 */
class JsElement(private val element: Element) : ScriptableObject() {
    /** ScriptableObject.defineClass 需要无参构造器（用于原型对象） */
    @JSConstructor
    constructor() : this(Element("div"))

    override fun getClassName(): String = "JsElement"

    @JSFunction
    fun text(): String = element.text()

    @JSFunction
    fun html(): String = element.html()

    @JSFunction
    fun getAttribute(name: String): String = element.attr(name)

    @JSGetter
    fun getAttr(): Scriptable {
        val ctx = Context.getCurrentContext()
        // With no current Context, the element itself is returned instead of an attribute map.
        val attrs = ctx?.newObject(this) ?: return this
        for (a in element.attributes()) {
            // Each call builds a new object with string values, e.g. href="/a" gives href "/a", so
            // writes to it never reach the element.
            attrs.put(a.key, attrs, a.value)
        }
        return attrs
    }

    @JSFunction
    fun querySelector(selector: String): Any = element.selectFirst(selector)
        ?.let { JsElement(it).bindTo(getTopLevelScope(this)) } ?: Context.getUndefinedValue()

    @JSFunction
    fun querySelectorAll(selector: String): Any {
        val elements = element.select(selector)
        val scope = getTopLevelScope(this)
        return Context.getCurrentContext().newArray(scope, elements.map { JsElement(it).bindTo(scope) }.toTypedArray<Any>())
    }
}

/** 给 Java 侧创建的对象挂上 defineClass 注册的原型与所属 scope，使 @JSFunction/@JSGetter 成员在脚本中可用 */
internal fun <T : ScriptableObject> T.bindTo(scope: Scriptable): T = apply {
    parentScope = scope
    prototype = ScriptableObject.getClassPrototype(scope, className)
}
