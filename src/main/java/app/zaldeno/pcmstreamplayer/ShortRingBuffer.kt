/*
 * Holds a fixed-size queue of 16-bit samples that several threads can share, because every method
 * takes the same lock. Writes never block: when the buffer is full they discard the oldest unread
 * samples. Reads return only what is already buffered.
 */
package app.zaldeno.pcmstreamplayer

internal class ShortRingBuffer(private val capacity: Int) {
    private val storage = ShortArray(capacity)
    private val lock = Any()
    private var readIndex = 0
    private var writeIndex = 0
    /**
     * Count of unread samples, from 0 to capacity; it is what tells a full buffer from an empty
     * one when readIndex equals writeIndex.
     */
    private var fill = 0

    fun available(): Int = synchronized(lock) { fill }

    /** Overwrites the oldest samples when full. Returns how many were dropped. */
    fun write(src: ShortArray, n: Int): Int {
        synchronized(lock) {
            var dropped = 0
            for (i in 0 until n) {
                // When full, readIndex moves past the oldest sample so the store below replaces
                // it, and fill stays at capacity. For example, a full buffer of capacity 4 that is
                // written 2 samples drops 2 and returns 2.
                if (fill == capacity) {
                    readIndex = (readIndex + 1) % capacity
                    dropped++
                } else {
                    fill++
                }
                storage[writeIndex] = src[i]
                writeIndex = (writeIndex + 1) % capacity
            }
            return dropped
        }
    }

    fun read(dst: ShortArray, n: Int): Int {
        synchronized(lock) {
            // A short read returns fewer than n and leaves the rest of dst untouched.
            val count = minOf(n, fill)
            for (i in 0 until count) {
                dst[i] = storage[readIndex]
                readIndex = (readIndex + 1) % capacity
            }
            fill -= count
            return count
        }
    }

    fun clear() {
        synchronized(lock) {
            readIndex = 0
            writeIndex = 0
            fill = 0
        }
    }
}
