/*
 * Declares ThemeDimens as a singleton object with no members.
 */
package com.dalmeria.ui.theme

object ThemeDimens
