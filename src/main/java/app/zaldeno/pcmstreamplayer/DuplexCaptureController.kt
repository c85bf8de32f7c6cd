/*
 * Runs one microphone capture at a time. It passes each block it reads through a software echo
 * processor, and forwards the processed PCM to onPcm only while a matching delivery identity is
 * active. start or restartDevice opens a device and calls startRun. startRun launches a read
 * thread and waits for the first non-empty processed output. startDelivery and stopDelivery switch
 * which identity receives audio. A read-loop error goes through dispatch to fail, which stops the
 * run and calls onFailure. Playback code feeds echo reference audio through the echo field for as
 * long as a processor exists.
 */
package app.zaldeno.pcmstreamplayer

import android.media.MediaRecorder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DuplexCaptureController(
    private val factory: DuplexCaptureFactory,
    private val dispatch: ((() -> Unit) -> Unit),
    private val onPcm: (CaptureIdentity, ShortArray, Int) -> Unit,
    private val onDiagnostic: (String, Map<String, Any?>) -> Unit,
    private val onFailure: (CaptureIdentity, String) -> Unit,
    private val joinTimeoutMs: Long = 750,
    private val processorFactory: () -> SoftwareEchoProcessor = { SoftwareEchoProcessor() },
) {
    // The single live run. It is cleared only once stop has both closed its processor and released
    // its device.
    @Volatile private var current: Run? = null
    // Returned by snapshot when no run exists. Each emit overwrites it, and so does stop once it
    // clears the run.
    private var lastInfo: Map<String, Any?> = mapOf("isCapturingMic" to false)
    // The processor that the render methods use. It survives restartDevice, and stop clears it
    // only when closing that same processor.
    @Volatile private var echo: SoftwareEchoProcessor? = null
    // Set once by close. After that, start, restartDevice and startDelivery throw, and dispatched
    // read failures are ignored.
    @Volatile private var closed = false

    fun start(
        sampleRate: Int,
        identity: CaptureIdentity,
        firstFrameTimeoutMs: Long = 750,
    ): Int {
        check(!closed) { "capture controller is closed" }
        require(sampleRate == 16_000) { "unsupported duplex capture sample rate" }
        require(firstFrameTimeoutMs in 1..5_000) { "invalid capture warmup timeout" }
        require(identity.transitionEpoch > 0 && identity.engineGeneration > 0) { "invalid capture identity" }
        val active = current
        if (active != null) {
            // Calling again with the same identity while running returns the existing rate. Any
            // other identity, or a run that has stopped but still holds a preserved processor, is
            // rejected.
            check(active.identity == identity && active.running) { "previous capture has not stopped" }
            return active.device.sampleRate
        }
        val processor = try {
            processorFactory()
        } catch (error: LinkageError) {
            throw IllegalStateException("software AEC library unavailable", error)
        }
        val device = try {
            factory.open(sampleRate)
        } catch (error: Exception) {
            // The processor is created before the device, so it is closed here if open fails. A
            // close error is attached as suppressed to the open error.
            try {
                processor.close()
            } catch (cleanupError: Exception) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
        val run = Run(identity, device, processor)
        // Set before startRun, so render calls reach the processor during the first-frame wait.
        echo = processor
        return startRun(run, firstFrameTimeoutMs, preserveSoftwareOnFailure = false)
    }

    /**
     * Replaces the capture device while keeping the current software echo processor.
     */
    fun restartDevice(
        sampleRate: Int,
        identity: CaptureIdentity,
        firstFrameTimeoutMs: Long = 750,
    ): Int {
        check(!closed) { "capture controller is closed" }
        require(sampleRate == 16_000) { "invalid capture recovery configuration" }
        require(firstFrameTimeoutMs in 1..5_000) { "invalid capture recovery configuration" }
        val previous = checkNotNull(current) { "duplex echo state unavailable" }
        check(previous.identity == identity) { "stale capture recovery" }
        // Releases the old device but keeps its processor. stop rethrows the first failure, so
        // restartDevice aborts with current still holding that processor.
        stop(identity, preserveSoftware = true)
        val software = checkNotNull(previous.software) { "duplex echo state unavailable" }
        check(previous.deviceReleased) { "previous capture has not stopped" }
        // If open throws, current is still the previous run, with its device released and its
        // processor held. A later stop() then closes the processor and clears current.
        val device = factory.open(sampleRate)
        val run = Run(identity, device, software)
        current = run
        // Clearing the old run's reference means only the new run can close the shared processor.
        previous.software = null
        // Because the processor is preserved on failure, a failed restart keeps the processor
        // alive for another restartDevice attempt.
        return startRun(run, firstFrameTimeoutMs, preserveSoftwareOnFailure = true)
    }

    private fun startRun(
        run: Run,
        firstFrameTimeoutMs: Long,
        preserveSoftwareOnFailure: Boolean,
    ): Int {
        current = run
        try {
            run.device.start()
            run.started = true
            run.running = true
            run.thread = Thread({ readLoop(run) }, "wordpal-duplex-capture").apply {
                isDaemon = true
                start()
            }
            // The read loop releases the latch on its first non-empty processed output or on a
            // read error. With the default 750 ms, no usable output within that time throws and
            // stops the run.
            check(run.firstRead.await(firstFrameTimeoutMs, TimeUnit.MILLISECONDS)) {
                "duplex capture first frame timed out"
            }
            run.readFailure?.let { throw it }
            check(run.running && run.software != null) {
                "voice processing lost during capture start"
            }
            emit("android_duplex_capture_started", run)
            return run.device.sampleRate
        } catch (error: Exception) {
            emit("android_duplex_capture_start_failed", run, error.message)
            try {
                stop(run.identity, preserveSoftware = preserveSoftwareOnFailure)
            } catch (cleanupError: Exception) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    fun startDelivery(identity: CaptureIdentity): Int {
        check(!closed) { "capture controller is closed" }
        val run = checkNotNull(current) { "duplex capture device unavailable" }
        // Only the transition epoch and engine generation must match the run. The recorder
        // generation is checked separately below.
        check(
            run.running &&
                identity.transitionEpoch == run.identity.transitionEpoch &&
                identity.engineGeneration == run.identity.engineGeneration,
        ) { "stale capture device" }
        if (run.delivery == identity) return run.device.sampleRate
        // The floor only rises. With floor 3, generation 3 is rejected and generation 4 is
        // accepted and becomes the new floor. An exact repeat of the current delivery returned
        // earlier.
        check(identity.recorderGeneration > run.recorderGenerationFloor) { "stale recorder generation" }
        run.recorderGenerationFloor = identity.recorderGeneration
        run.delivery = identity
        emit("android_duplex_delivery_started", run)
        return run.device.sampleRate
    }

    // Ignores identities that are not the active delivery. The read loop keeps capturing and
    // processing, but emits nothing.
    fun stopDelivery(identity: CaptureIdentity) {
        val run = current ?: return
        if (run.delivery != identity) return
        run.delivery = null
        emit("android_duplex_delivery_stopped", run)
    }

    // The order is: stop the device, join the read thread, close the processor unless it is
    // preserved, then release the device. Only the first failure is rethrown. When the processor
    // is preserved, the run stays current, holding it.
    fun stop(identity: CaptureIdentity? = null, preserveSoftware: Boolean = false) {
        val run = current ?: return
        if (identity != null && identity != run.identity) return
        run.delivery = null
        run.running = false
        var failure: Exception? = null
        if (run.started && !run.deviceReleased) {
            try {
                run.device.stop()
            } catch (error: Exception) {
                failure = error
            }
        }
        // Running is already false, so after device.stop the loop exits at its next check.
        run.thread?.join(joinTimeoutMs)
        // If the thread is still alive, stop throws before touching the processor or the device,
        // and current stays set.
        check(run.thread?.isAlive != true) { "duplex capture stop timed out" }
        if (!preserveSoftware) {
            run.software?.let { processor ->
                try {
                    processor.close()
                    if (echo === processor) echo = null
                    run.software = null
                } catch (error: Exception) {
                    if (failure == null) failure = error
                }
            }
        }
        if (!run.deviceReleased) {
            try {
                run.device.release()
                run.deviceReleased = true
            } catch (error: Exception) {
                if (failure == null) failure = error
            }
        }
        if (run.software == null && run.deviceReleased) {
            current = null
            lastInfo = run.identity.fields() + mapOf(
                "isCapturingMic" to false,
                "captureDeviceRunning" to false,
                "aecEnabled" to false,
                "capturedFrames" to run.capturedFrames,
            )
            onDiagnostic("android_duplex_capture_stopped", lastInfo)
        }
        failure?.let { throw it }
    }

    // Returns live diagnostics while a run exists. Otherwise it returns the last emitted or
    // stopped state.
    fun snapshot(): Map<String, Any?> = current?.let(::info) ?: lastInfo

    // If stop throws and a run remains, a daemon thread retries stop in the background.
    fun close(onCleanupFailure: (Exception) -> Unit) {
        if (closed) return
        closed = true
        try {
            stop()
            return
        } catch (error: Exception) {
            if (current == null) {
                onCleanupFailure(error)
                return
            }
            val run = current ?: return
            Thread({
                try {
                    // Waits for the read thread without a timeout before retrying.
                    run.thread?.join()
                    var lastError: Exception? = null
                    repeat(3) { attempt ->
                        try {
                            stop()
                            return@Thread
                        } catch (nextError: Exception) {
                            lastError = nextError
                            // The retries back off by 50, 100 and 150 ms. The last error is passed
                            // to onCleanupFailure only after all three fail.
                            Thread.sleep((attempt + 1) * 50L)
                        }
                    }
                    lastError?.let(onCleanupFailure)
                } catch (workerError: Exception) {
                    onCleanupFailure(workerError)
                }
            }, "wordpal-capture-cleanup").apply {
                isDaemon = true
                start()
            }
        }
    }
    // Compares the full identity, including recorderGeneration, against the active delivery.
    fun isDeliveryCurrent(identity: CaptureIdentity): Boolean {
        val run = current
        return run != null && run.running && run.delivery == identity
    }

    fun usesSoftwareAec(): Boolean = echo != null

    fun configureRenderCapacity(trackCapacitySamples: Int) {
        echo?.configureRenderCapacity(trackCapacitySamples)
    }

    fun renderWriteBudget(requestedSamples: Int): Int {
        require(requestedSamples >= 0)
        // Without a processor, the requested count is returned unchanged.
        return echo?.renderWriteBudget(requestedSamples) ?: requestedSamples
    }

    // Supplies played-back samples as the echo reference. It does nothing when no processor
    // exists.
    fun renderReference(pcm: ShortArray, offset: Int, count: Int, delayMs: Int) {
        echo?.render(pcm, offset, count, delayMs)
    }

    fun flushRenderReference() {
        echo?.flushRender()
    }

    private fun readLoop(run: Run) {
        // Reads 20 ms blocks: at 16000 Hz the buffer holds 320 samples.
        val frames = ShortArray(run.device.sampleRate / 50)
        var idleReads = 0
        var samplesSinceCapabilityCheck = 0
        try {
            while (run.running) {
                // The delivery is captured before the read. PCM goes out only if the same instance
                // is still active after processing.
                val delivery = run.delivery
                val count = run.device.read(frames)
                // Once stop clears running, the result of a read is discarded.
                if (!run.running) return
                check(count >= 0) { "duplex capture read failed ($count)" }
                if (count == 0) {
                    // The loop tolerates up to 499 consecutive empty reads, about 5 s with the 10
                    // ms sleeps. Any non-empty read resets the count.
                    check(++idleReads < 500) { "duplex capture produced no audio" }
                    Thread.sleep(10)
                    continue
                }
                check(count <= frames.size) { "invalid capture read size" }
                val processor = checkNotNull(run.software) { "software AEC released" }
                val processed =
                    processor.capture(
                        frames,
                        count,
                        run.device.inputDelayMs(),
                        delivery,
                    )
                run.capturedFrames += count
                // Empty processed output does not release startRun's wait.
                if (processed.isNotEmpty()) run.firstRead.countDown()
                samplesSinceCapabilityCheck += count
                // Roughly once per second of samples, it fails the run if the device reports that
                // platform AEC is enabled.
                if (samplesSinceCapabilityCheck >= run.device.sampleRate) {
                    check(run.device.diagnosticInfo()["platformAecEnabled"] != true) {
                        "platform AEC enabled during software processing"
                    }
                    samplesSinceCapabilityCheck = 0
                }
                if (run.running && delivery != null && delivery === run.delivery && processed.isNotEmpty()) {
                    onPcm(delivery, processed, run.device.sampleRate)
                }
                idleReads = 0
            }
        } catch (error: Exception) {
            // Errors raised after stop cleared running are treated as shutdown and ignored.
            if (!run.running) return
            run.readFailure = error
            run.running = false
            // Releasing the latch lets a startRun still waiting see readFailure at once.
            run.firstRead.countDown()
            // fail calls stop, which joins this read thread, so it cannot run on this thread.
            dispatch {
                if (closed || current !== run) return@dispatch
                fail(run, error)
            }
        }
    }

    private fun fail(run: Run, error: Exception) {
        if (closed || current !== run) return
        run.running = false
        // The reported identity is the active delivery. Otherwise it is the run identity carrying
        // the highest recorder generation accepted so far.
        val identity = run.delivery ?: run.identity.copy(recorderGeneration = run.recorderGenerationFloor)
        emit("android_duplex_capture_failed", run, error.message)
        try {
            // The processor is kept for restartDevice unless the processor itself failed.
            // onFailure is still called if cleanup throws.
            stop(run.identity, preserveSoftware = error !is EchoProcessingFailure)
        } catch (cleanupError: Exception) {
            error.addSuppressed(cleanupError)
        }
        onFailure(identity, error.message ?: "duplex capture failed")
    }

    // Later maps override earlier keys: processor diagnostics, then device diagnostics. Device
    // diagnostics are skipped after release and become empty if they throw.
    private fun info(run: Run): Map<String, Any?> =
        run.identity.fields() + mapOf(
            "isCapturingMic" to (run.running && run.delivery != null),
            "captureDeviceRunning" to run.running,
            "recorderGeneration" to (run.delivery?.recorderGeneration ?: run.recorderGenerationFloor),
            "audioSource" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
            "aecBackend" to "webrtc-aec3",
            "audioSessionId" to run.device.audioSessionId,
            "sampleRate" to run.device.sampleRate,
            "aecEnabled" to (run.software != null),
            "capturedFrames" to run.capturedFrames,
        ) +
            (run.software?.diagnostics() ?: emptyMap()) +
            if (run.deviceReleased) emptyMap()
            else runCatching { run.device.diagnosticInfo() }.getOrDefault(emptyMap())

    // The reason is stored as null when none is given.
    private fun emit(event: String, run: Run, reason: String? = null) {
        lastInfo = info(run) + mapOf("reason" to reason)
        onDiagnostic(event, lastInfo)
    }

    // Holds per-run state. The volatile fields are shared with the read thread, and the rest are
    // written from controller calls.
    private class Run(
        val identity: CaptureIdentity,
        val device: DuplexCaptureDevice,
        software: SoftwareEchoProcessor,
    ) {
        @Volatile
        var software: SoftwareEchoProcessor? = software
        var started = false
        @Volatile var running = false
        var deviceReleased = false
        var thread: Thread? = null
        @Volatile var delivery: CaptureIdentity? = null
        @Volatile var capturedFrames = 0L
        @Volatile var readFailure: Exception? = null
        var recorderGenerationFloor = 0L
        /**
         * A one-shot latch, counted down at most once by the read loop.
         */
        val firstRead = CountDownLatch(1)
    }
}
