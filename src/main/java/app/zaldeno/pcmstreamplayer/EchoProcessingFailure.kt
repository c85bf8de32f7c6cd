package app.zaldeno.pcmstreamplayer

/** Failure raised by the software AEC processor. */
class EchoProcessingFailure(
    cause: Exception,
) : IllegalStateException("software AEC processing failed: ${cause.message}", cause)
