/*
 * Kotlin bindings to the native zenmevan_mobile library, which is loaded when the object is first
 * used; the handle from openSpz is passed to the other per-file calls until closeSpz.
 */
package dev.zenmevan.capture

object SpzNative {
    init { System.loadLibrary("zenmevan_mobile") }
    external fun hasVulkan11(): Boolean
    external fun openSpz(path: String): Long
    external fun splatCount(handle: Long): Int
    external fun shDegree(handle: Long): Int
    external fun decodeRange(
        handle: Long, from: Int, count: Int,
        positions: FloatArray, scales: FloatArray, rotations: FloatArray,
        colors: FloatArray, opacities: FloatArray, sh: FloatArray,
    ): Int
    external fun closeSpz(handle: Long)
}
