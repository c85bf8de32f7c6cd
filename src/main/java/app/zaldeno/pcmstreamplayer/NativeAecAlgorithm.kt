/*
 * Wraps a native echo-canceller handle created at construction. It passes render and capture
 * buffers with a delay to native processing and frees the handle once on close.
 */
package app.zaldeno.pcmstreamplayer

internal class NativeAecAlgorithm : AecAlgorithm {
    private var handle = NativeAecBridge.create().also { check(it != 0L) { "cannot create software AEC" } }

    override fun process(render: ShortArray, capture: ShortArray, delayMs: Int) {
        check(handle != 0L) { "software AEC released" }
        val result = NativeAecBridge.process(handle, render, capture, delayMs)
        check(result == 0) { "software AEC processing failed ($result)" }
    }

    override fun close() {
        if (handle != 0L) {
            NativeAecBridge.destroy(handle)
            // Zeroing the handle makes close idempotent and makes later process calls fail the
            // check.
            handle = 0L
        }
    }
}
