/*
 * Pairs played-back audio with microphone audio so an AecAlgorithm can cancel echo. render packs
 * outgoing samples into 480-sample reference frames and queues each one with its submit time and
 * delay. capture cuts input into 160-sample frames, takes one queued reference per frame (or
 * silence when none is queued) and runs the algorithm on the frame. renderWriteBudget keeps
 * callers within referenceCapacity, which configureRenderCapacity sizes from the track buffer. A
 * queue overflow stores a fault, after which budget and capture calls throw.
 */
package app.zaldeno.pcmstreamplayer

import java.util.ArrayDeque

class SoftwareEchoProcessor(
    private val algorithm: AecAlgorithm = NativeAecAlgorithm(),
    private val nanoTime: () -> Long = System::nanoTime,
) : AutoCloseable {
    private data class Reference(val pcm: ShortArray, val submittedNs: Long, val delayMs: Int)

    // Render references are kept in 480-sample frames; the AEC consumes 160-sample capture frames.
    private val renderFrame = ShortArray(480)
    private val captureFrame = ShortArray(160)
    private val silence = ShortArray(480)
    private val references = ArrayDeque<Reference>()
    /**
     * Maximum number of queued reference frames; it is never set below 20.
     */
    private var referenceCapacity = 20
    private var renderFill = 0
    private var captureFill = 0
    private var processed = 0L
    private var rendered = 0L
    private var silent = 0L
    private var lastDelayMs = 0
    private var fault: String? = null
    private var referenceHighWater = 0
    private var backpressureChecks = 0L
    private var captureIdentity: CaptureIdentity? = null
    private var closed = false

    @Synchronized
    fun configureRenderCapacity(trackCapacitySamples: Int) {
        require(trackCapacitySamples > 0)
        // Rounds up to whole 480-sample frames and adds two spare. 1000 samples gives 3 frames, so
        // max(20, 5) = 20; 12000 samples gives 25 + 2 = 27.
        val trackFrames = (trackCapacitySamples + 480 - 1) / 480
        referenceCapacity = maxOf(20, trackFrames + 2)
    }

    @Synchronized
    fun renderWriteBudget(requestedSamples: Int): Int {
        require(requestedSamples >= 0)
        if (closed) return 0
        fault?.let { throw IllegalStateException(it) }
        // Free frames times 480, minus the part of a frame already filled. With capacity 20, 18
        // queued and renderFill 100, this gives 2 * 480 - 100 = 860.
        val renderable = maxOf(0, (referenceCapacity - references.size) * 480 - renderFill)
        val granted = requestedSamples.coerceAtMost(renderable)
        // Counts the calls whose request had to be trimmed.
        if (granted < requestedSamples) backpressureChecks++
        return granted
    }

    @Synchronized
    fun render(pcm: ShortArray, offset: Int, count: Int, delayMs: Int) {
        if (closed) return
        require(offset >= 0 && count >= 0 && offset + count <= pcm.size)
        var index = offset
        val end = offset + count
        while (index < end) {
            val copy = minOf(480 - renderFill, end - index)
            pcm.copyInto(renderFrame, renderFill, index, index + copy)
            renderFill += copy
            index += copy
            if (renderFill == 480) {
                // When the queue is full, the fault is recorded and the rest of pcm is not queued.
                if (references.size >= referenceCapacity) {
                    fault = "software AEC render reference overflow"
                    return
                }
                // renderFrame is reused, so each queued frame gets its own copy; the delay is
                // clamped to 0..500 ms.
                references.addLast(Reference(renderFrame.copyOf(), nanoTime(), delayMs.coerceIn(0, 500)))
                referenceHighWater = maxOf(referenceHighWater, references.size)
                renderFill = 0
                rendered++
            }
        }
    }

    @Synchronized
    fun capture(pcm: ShortArray, count: Int, inputDelayMs: Int, identity: CaptureIdentity?): ShortArray {
        check(!closed) { "software AEC released" }
        fault?.let { throw EchoProcessingFailure(IllegalStateException(it)) }
        require(count >= 0 && count <= pcm.size)
        // A change of capture identity, including to or from null, discards any partial frame, so
        // samples from two sources never share a frame.
        if (identity != captureIdentity) { captureFill = 0; captureIdentity = identity }
        // Output holds only frames completed in this call, and leftover samples wait in
        // captureFrame. With captureFill 100 and count 250, 350 / 160 = 2 frames, giving 320
        // samples with 30 left over.
        val output = ShortArray(((captureFill + count) / 160) * 160)
        var source = 0
        var target = 0
        while (source < count) {
            val copy = minOf(160 - captureFill, count - source)
            pcm.copyInto(captureFrame, captureFill, source, source + copy)
            captureFill += copy
            source += copy
            if (captureFill == 160) {
                val reference = references.pollFirst()
                // Age in milliseconds since render queued this reference; 0 when none is queued.
                val referenceAge = reference?.let { ((nanoTime() - it.submittedNs) / 1_000_000L).toInt() } ?: 0
                // Input delay plus the part of the reference's delay not yet used up by its age,
                // clamped to 0..500. With input 20, delay 80 and age 30, this gives 20 + 50 = 70.
                lastDelayMs = (inputDelayMs + maxOf(0, reference?.delayMs?.minus(referenceAge) ?: 0)).coerceIn(0, 500)
                if (reference == null) silent++
                try {
                    algorithm.process(reference?.pcm ?: silence, captureFrame, lastDelayMs)
                } catch (error: Exception) {
                    throw EchoProcessingFailure(error)
                }
                // Whatever the algorithm left in captureFrame becomes this frame's output.
                captureFrame.copyInto(output, target)
                target += captureFrame.size
                captureFill = 0
                processed++
            }
        }
        return output
    }

    @Synchronized
    fun flushRender() { references.clear(); renderFill = 0 }

    @Synchronized
    fun diagnostics(): Map<String, Any?> = mapOf(
        "softwareAecFrames" to processed,
        "renderReferenceFrames" to rendered,
        "renderReferencePending" to references.size,
        "renderSilenceFrames" to silent,
        "aecDelayMs" to lastDelayMs,
        "softwareAecFault" to fault,
        "renderReferenceCapacity" to referenceCapacity,
        "renderReferenceHighWater" to referenceHighWater,
        "renderBackpressureChecks" to backpressureChecks,
    )

    @Synchronized
    override fun close() {
        if (closed) return
        // After this, render does nothing, renderWriteBudget returns 0 and capture throws.
        algorithm.close()
        closed = true
        references.clear()
        captureFill = 0
        renderFill = 0
    }
}
