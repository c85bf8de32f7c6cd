/*
 * Splits a stream of 16-bit little-endian mono PCM bytes into fixed-size frames and encodes each
 * frame to an Opus packet. Leftover bytes carry across calls until reset.
 */
package app.zaldeno.pcmstreamplayer

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

/** 将任意长度的 PCM 音频块编码为固定帧长的 Opus 包。 */
internal class OpusFrameEncoder(sampleRate:Int,private val frameSamples:Int,bitrate:Int){
    private val enc=OpusEncoder(sampleRate,1,OpusApplication.OPUS_APPLICATION_VOIP)
    private val frameBytes=frameSamples*2;private val out=ByteArray(4000);private var residual=ByteArray(0)
    init{enc.bitrate = bitrate}
    fun encode(pcm:ByteArray):List<ByteArray>{
        val frames=ArrayList<ByteArray>();if(frameBytes<=0)return frames
        // Leftover bytes from the previous call come first. For example, with 960-sample frames
        // (1920 bytes), a 3000-byte input yields one packet and carries 1080 bytes over.
        residual=if(residual.isEmpty()) pcm.copyOf() else residual+pcm;var offset=0
        while(residual.size-offset>=frameBytes){
            val audio=ShortArray(frameSamples){i->val at=offset+i*2;((residual[at].toInt() and 0xff) or (residual[at+1].toInt() shl 8)).toShort()}
            // A frame the encoder rejects is still consumed but produces no packet.
            offset+=frameBytes;val written=try{enc.encode(audio,0,frameSamples,out,0,out.size)}catch(_:Exception){0}
            if(written>0)frames+=out.copyOf(written)
        }
        if(offset>0)residual=residual.copyOfRange(offset,residual.size)
        return frames
    }
    fun reset(){residual=ByteArray(0)}
}
