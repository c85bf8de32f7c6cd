/*
 * Counts and times one playback stream's path from frame arrival through queueing, decoding, the
 * sample ring and track writes, plus rebuffers and time to first playback. The pipeline calls each
 * recording method at its own stage; the method updates plain counters and reusable histograms
 * under the instance monitor. snapshot reads everything under the same monitor and converts
 * nanoseconds to milliseconds. owns lets a caller check that the instance belongs to a given
 * transition epoch and stream generation.
 */
package app.zaldeno.pcmstreamplayer

/**
 * Lock-protected, fixed-size playback metrics. The write path performs integer arithmetic and
 * reuses bucket arrays.
 */
internal class PlaybackDiagnostics(
    val transitionEpoch: Long,
    val engineGeneration: Int,
    val streamGeneration: Int,
    private val createdNs: Long = System.nanoTime(),
) {
    private val queueWait = TimingHistogram()
    private val decodeTime = TimingHistogram()
    private val writeTime = TimingHistogram()
    private val writeGap = TimingHistogram()

    private var receivedFrames = 0L
    private var receivedBytes = 0L
    private var dequeuedFrames = 0L
    private var rejectedFrames = 0L
    /**
     * Incremented on enqueue and decremented on dequeue, so it holds the current queue depth;
     * pendingHighWater keeps its peak.
     */
    private var pendingFrames = 0L
    private var pendingHighWater = 0L

    private var decodedFrames = 0L
    private var decodedSamples = 0L
    private var expectedSamples = 0L
    private var decodeFailures = 0L
    private var decodeLengthMismatches = 0L
    private var lastDecodeError: String? = null

    private var ringWrittenSamples = 0L
    private var ringDroppedSamples = 0L
    private var ringHighWaterSamples = 0

    private var writeCalls = 0L
    private var zeroWrites = 0L
    private var failedWrites = 0L
    private var referenceBudgetEmpty = 0L
    private var writtenSamples = 0L
    /**
     * End time of the last positive write. It is null until one happens and again after playing(),
     * so the gap histogram never spans a pause.
     */
    private var lastWriteNs: Long? = null

    private var rebufferCount = 0L
    private var firstPlayingNs: Long? = null

    /**
     * Only the epoch and stream generation are compared; engineGeneration plays no part.
     */
    fun owns(epoch: Long, stream: Int) = transitionEpoch == epoch && streamGeneration == stream

    @Synchronized
    fun enqueued(bytes: Int) {
        receivedFrames += 1L
        receivedBytes += bytes.toLong()
        pendingFrames += 1L
        pendingHighWater = maxOf(pendingHighWater, pendingFrames)
    }

    @Synchronized
    fun dequeued(waitNs: Long, rejected: Boolean = false) {
        // Clamped at zero so a dequeue without a matching enqueue cannot drive the depth negative.
        pendingFrames = maxOf(0L, pendingFrames - 1L)
        if (rejected) rejectedFrames += 1L else dequeuedFrames += 1L
        queueWait.add(waitNs)
    }

    @Synchronized
    fun decoded(samples: Int, expected: Int?, durationNs: Long) {
        decodedFrames += 1L
        decodedSamples += samples.toLong()
        expected?.let {
            expectedSamples += it.toLong()
            // For example, expected 960 with 480 decoded adds 960 to expectedSamples and counts
            // one mismatch.
            if (it != samples) decodeLengthMismatches += 1L
        }
        decodeTime.add(durationNs)
    }

    @Synchronized
    fun decodeFailed(reason: String, durationNs: Long) {
        decodeFailures += 1L
        // Keeps only the first 240 characters of the latest reason, overwriting the previous one.
        lastDecodeError = reason.take(240)
        decodeTime.add(durationNs)
    }

    @Synchronized
    fun ringWritten(samples: Int, dropped: Int, available: Int) {
        ringWrittenSamples += samples.toLong()
        ringDroppedSamples += dropped.toLong()
        // Tracks the peak of the available count reported by the caller, not a running total.
        ringHighWaterSamples = maxOf(ringHighWaterSamples, available)
    }

    @Synchronized
    fun recordWrite(budget: Int, accepted: Int, beganNs: Long, endedNs: Long) {
        writeCalls += 1L
        writeTime.add(endedNs - beganNs)
        // An empty budget is counted whether or not the write succeeded.
        if (budget == 0) referenceBudgetEmpty += 1L
        when {
            // A negative result counts as failed and zero as accepting nothing; only positive
            // writes add samples and update the gap timing.
            accepted < 0 -> failedWrites += 1L
            accepted == 0 -> zeroWrites += 1L
            else -> {
                writtenSamples += accepted.toLong()
                lastWriteNs?.let { writeGap.add(endedNs - it) }
                lastWriteNs = endedNs
            }
        }
    }

    @Synchronized
    fun playing(nowNs: Long) {
        if (firstPlayingNs == null) firstPlayingNs = nowNs
        // Resets the gap baseline so the first write after playback starts is not measured against
        // an earlier write.
        lastWriteNs = null
    }

    @Synchronized
    fun rebuffered() {
        rebufferCount += 1L
    }

    /** Builds a map of the current metrics. */
    @Synchronized
    fun snapshot(nowNs: Long = System.nanoTime()): Map<String, Any?> = mapOf(
        "playbackDiagnosticsVersion" to 1,
        "metricsStreamGeneration" to streamGeneration,
        "nativeReceivedFrames" to receivedFrames,
        "nativeReceivedBytes" to receivedBytes,
        "nativeDequeuedFrames" to dequeuedFrames,
        "nativeRejectedFrames" to rejectedFrames,
        "nativePendingFrames" to pendingFrames,
        "nativePendingFramesHighWater" to pendingHighWater,
        "queueWaitMaxMs" to queueWait.maxMs(),
        "queueWaitP95UpperMs" to queueWait.p95UpperMs(),
        "decodedFrames" to decodedFrames,
        "decodedSampleFrames" to decodedSamples,
        "expectedSampleFrames" to expectedSamples,
        "decodeFailures" to decodeFailures,
        "decodeLengthMismatches" to decodeLengthMismatches,
        "lastDecodeError" to lastDecodeError,
        "decodeMaxMs" to decodeTime.maxMs(),
        "decodeP95UpperMs" to decodeTime.p95UpperMs(),
        "ringWrittenSampleFrames" to ringWrittenSamples,
        "ringDroppedSampleFrames" to ringDroppedSamples,
        "ringHighWaterSampleFrames" to ringHighWaterSamples,
        "trackWriteCalls" to writeCalls,
        "trackZeroWrites" to zeroWrites,
        "trackFailedWrites" to failedWrites,
        "referenceBudgetEmpty" to referenceBudgetEmpty,
        "trackWrittenSampleFrames" to writtenSamples,
        "trackWriteMaxMs" to writeTime.maxMs(),
        "trackWriteGapMaxMs" to writeGap.maxMs(),
        "trackWriteGapP95UpperMs" to writeGap.p95UpperMs(),
        "lastTrackWriteAgoMs" to lastWriteNs?.let { maxOf(0L, nowNs - it) / 1_000_000.0 },
        "rebufferCount" to rebufferCount,
        "firstPlayingElapsedMs" to firstPlayingNs?.let { maxOf(0L, nowNs - it) / 1_000_000.0 },
        "metricsElapsedMs" to maxOf(0L, nowNs - createdNs) / 1_000_000.0,
    )

    private class TimingHistogram {
        // Upper bucket bounds run from 0.1 ms to 1 s. A value goes into the first bucket whose
        // bound it does not exceed, and anything above 1 s goes to one extra overflow bucket.
        private val boundsNs = longArrayOf(
            100_000L, 500_000L, 1_000_000L, 2_000_000L, 5_000_000L, 10_000_000L,
            20_000_000L, 40_000_000L, 80_000_000L, 160_000_000L, 500_000_000L,
            1_000_000_000L,
        )
        private val buckets = LongArray(boundsNs.size + 1)
        private var count = 0L
        private var maximumNs = 0L

        fun add(valueNs: Long) {
            // Negative durations are recorded as zero.
            val sample = maxOf(0L, valueNs)
            maximumNs = maxOf(maximumNs, sample)
            var index = 0
            // For example, 3 ms is above the 2 ms bound but not above the 5 ms bound, so it lands
            // at index 4.
            while (index < boundsNs.size && sample > boundsNs[index]) index += 1
            buckets[index] += 1L
            count += 1L
        }

        fun maxMs() = maximumNs / 1_000_000.0

        /** Inclusive upper bound of the p95 histogram bucket. */
        fun p95UpperMs(): Double {
            if (count == 0L) return 0.0
            // Integer ceiling of 95% of the count: 20 samples give a target of 19, and a single
            // sample gives 1.
            val target = (count * 95L + 99L) / 100L
            var seen = 0L
            for (index in buckets.indices) {
                seen += buckets[index]
                if (seen >= target) {
                    // For the overflow bucket, the recorded maximum serves as the upper bound.
                    val nanos = if (index < boundsNs.size) boundsNs[index] else maximumNs
                    return nanos / 1_000_000.0
                }
            }
            return maxMs()
        }
    }
}
