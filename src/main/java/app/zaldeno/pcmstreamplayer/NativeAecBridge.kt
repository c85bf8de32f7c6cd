/*
 * Loads the native echo-cancellation library on first use and exposes its create, process and
 * destroy entry points.
 */
package app.zaldeno.pcmstreamplayer

internal object NativeAecBridge {
    init {
        System.loadLibrary("wordpal_aec")
    }

    external fun create(): Long
    external fun process(handle: Long, render: ShortArray, capture: ShortArray, delayMs: Int): Int
    external fun destroy(handle: Long)
}
