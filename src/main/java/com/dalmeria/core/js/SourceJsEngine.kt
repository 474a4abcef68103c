package com.dalmeria.core.js

import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ScriptableObject

/**
 * 书源 JavaScript 引擎。
 * 用 Mozilla Rhino 执行 JS 脚本。
 */
object SourceJsEngine {

    /**
     * 创建新的引擎 Scope。
     */
    fun createScope(): ScriptableObject {
        val ctx = Context.enter()
        try {
            // The value -1 selects interpreted mode. On Android, Rhino cannot load the JVM
            // bytecode it would otherwise generate.
            ctx.optimizationLevel = -1
            // ES6 语言版本：for…of、Symbol.iterator 等可用
            ctx.languageVersion = Context.VERSION_ES6
            // The safe standard objects leave out the Packages and java globals.
            return ctx.initSafeStandardObjects()
        } finally {
            // The scope outlives this Context, and each later call enters a fresh one.
            Context.exit()
        }
    }

    /**
     * 在已有 Scope 上执行 JS 脚本片段。
     */
    fun evaluate(scope: ScriptableObject, script: String): Any? {
        val ctx = Context.enter()
        try {
            ctx.optimizationLevel = -1
            ctx.languageVersion = Context.VERSION_ES6
            return ctx.evaluateString(scope, script, "<source>", 1, null)
        } finally {
            Context.exit()
        }
    }

    /**
     * 从 Scope 获取并调用 JS 函数。
     */
    fun callFunction(scope: ScriptableObject, funcName: String, vararg args: Any?): Any? {
        val ctx = Context.enter()
        try {
            val fObj = scope.get(funcName, scope)
            // A missing or non-function name returns null instead of throwing.
            if (fObj !is Function) return null
            val jsArgs = args.map { Context.javaToJS(it, scope) }.toTypedArray()
            return fObj.call(ctx, scope, scope, jsArgs)
        } finally {
            Context.exit()
        }
    }

    /** 将 JS 值转回 Java 类型 */
    fun unwrap(value: Any?): Any? = Context.jsToJava(value, Any::class.java)
}
