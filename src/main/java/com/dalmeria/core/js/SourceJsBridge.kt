/*
 * Installs into a Rhino scope the two DOM wrapper classes and four global functions, each a
 * FunctionObject over a static BridgeMethods method found by reflection. This must run before
 * scripts call these functions, because bindTo finds prototypes by class name in that scope. It
 * works whether or not a Context is already entered.
 */
package com.dalmeria.core.js

import android.util.Log
import org.mozilla.javascript.Context
import org.mozilla.javascript.FunctionObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/** 注入内置函数到 Rhino scope */
object SourceJsBridge {

    fun inject(scope: ScriptableObject) {
        // 仅当本方法自行进入 Context 时才退出
        val ctx = Context.getCurrentContext()
        if (ctx == null) Context.enter()
        try {
            // 注册 DOM 封装类，parseHtml/querySelector 返回的对象才有原型方法
            ScriptableObject.defineClass(scope, JsDocument::class.java)
            ScriptableObject.defineClass(scope, JsElement::class.java)
            scope.put("fetch", scope,
                FunctionObject("fetch", BridgeMethods::class.java.getMethod("fetch", String::class.java), scope))

            scope.put("fetchWithHeaders", scope,
                FunctionObject("fetchWithHeaders",
                    BridgeMethods::class.java.getMethod("fetchWithHeaders",
                        String::class.java, Scriptable::class.java), scope))

            scope.put("parseHtml", scope,
                FunctionObject("parseHtml", BridgeMethods::class.java.getMethod("parseHtml", String::class.java), scope))

            scope.put("log", scope,
                FunctionObject("log", BridgeMethods::class.java.getMethod("log", String::class.java), scope))
        } catch (e: Exception) {
            // Any failure, such as a reflective lookup that finds no method, is only logged, and
            // the registrations made before it stay in place.
            Log.e("SourceJsBridge", "注入内置函数失败", e)
        } finally {
            if (ctx == null) Context.exit()
        }
    }
}
