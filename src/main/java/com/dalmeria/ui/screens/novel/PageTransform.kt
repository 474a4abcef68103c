package com.dalmeria.ui.screens.novel

import kotlin.math.absoluteValue

/**
 * Dati di trasformazione per una singola pagina del pager.
 *
 * - [slide] -> layer senza trasformazioni custom.
 * - [NoAnim] -> identico a [slide].
 * - [cover] -> progressiva riduzione di scala e opacita' della pagina
 *   in base all'offset, con ombra crescente.
 * - [simulate] -> rotazione sull'asse Y fino a 60 gradi, con leggera
 *   riduzione di scala e opacita' e ombra crescente.
 */
data class PageTransform(
    val translationX: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val alpha: Float = 1f,
    val rotationY: Float = 0f,
    val shadowElevation: Float = 0f,
) {
    companion object {
        /**
         * NoAnim and slide compare equal; both are the identity transform.
         */
        val NoAnim = PageTransform()
        val slide = PageTransform()

        /**
         * Cover flip ridotto: la pagina si rimpicciolisce leggermente
         * e si attenua all'aumentare dell'offset. Niente rotazioni 3D.
         */
        fun cover(offset: Float, page: Int): PageTransform {
            // Sign is dropped and offsets beyond one page act as 1. At ±0.5: scale 0.94, alpha
            // 0.875, elevation 4.
            val p = offset.absoluteValue.coerceIn(0f, 1f)
            val scaleRemoval = p * 0.12f
            val finalScale = 1f - scaleRemoval
            val alpha = 1f - p * 0.25f
            val elevation = p * 8f
            return PageTransform(
                scaleX = finalScale,
                scaleY = finalScale,
                alpha = alpha,
                shadowElevation = elevation,
            )
        }

        /**
         * Simulate page con rotazione sull'asse Y proporzionale all'offset.
         */
        fun simulate(offset: Float, page: Int): PageTransform {
            // Same clamping. At ±1: -60 degrees, scale 0.95, alpha 0.85, elevation 12.
            val p = offset.absoluteValue.coerceIn(0f, 1f)
            val maxAngle = 60f
            // The angle is never positive, so swipes in both directions rotate the page the same
            // way.
            val angle = -p * maxAngle
            val scaleRemoval = p * 0.05f
            val finalScale = 1f - scaleRemoval
            val alpha = 1f - p * 0.15f
            val elevation = p * 12f
            return PageTransform(
                rotationY = angle,
                scaleX = finalScale,
                scaleY = finalScale,
                alpha = alpha,
                shadowElevation = elevation,
            )
        }
    }
}
