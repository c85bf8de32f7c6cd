package com.zaldeno.mobile

import app.zaldeno.alipay.ZaldenoAlipayModule
import app.zaldeno.pcmstreamplayer.WordpalPCMStreamPlayerModule
import app.zaldeno.reporting.ZaldenoErrorReportingModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Plays the React Native/Expo host's part: starts the app, creates its three modules on the running
 * app and activity, and calls them as the app's JavaScript would, printing each result and event.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val idle = CountDownLatch(1)

  private fun <T : Module> host(module: T, appContext: AppContext): ModuleHost<T> {
    lateinit var host: ModuleHost<T>
    host = ModuleHost(module, appContext) { event, body ->
      println("[${host.name}] event $event: $body")
      if (event == "onPlaybackState" && body["state"] == "idle") idle.countDown()
    }
    return host.also { it.create() }
  }

  private fun call(host: ModuleHost<*>, function: String, vararg args: Any?) =
    host.call(function, *args).also { println("[${host.name}] $function -> $it") }

  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("MainActivity started")
    val appContext = AppContext(activity.application, activity)
    val reporting = host(ZaldenoErrorReportingModule(), appContext)
    val alipay = host(ZaldenoAlipayModule(), appContext)
    val player = host(WordpalPCMStreamPlayerModule(), appContext)

    call(reporting, "getPreference")
    call(alipay, "getDiagnostics")
    call(player, "setSessionProfile", "playback", 1)
    // Half a second of a 440 Hz tone at 24 kHz, as 25 frames of 20 ms of 16-bit PCM.
    for (frame in 0 until 25) {
      val pcm = ByteArray(960)
      for (i in 0 until 480) {
        val sample = (8000 * Math.sin(2 * Math.PI * 440 * (frame * 480 + i) / 24_000.0)).toInt()
        pcm[2 * i] = sample.toByte()
        pcm[2 * i + 1] = (sample shr 8).toByte()
      }
      player.call("appendFrame", 0, 0, pcm, 1, 1)
    }
    println("[${player.name}] appendFrame x25 (500 ms at 24 kHz)")
    call(player, "markStreamEnded", 1, 1)
    println("idle: ${idle.await(10, TimeUnit.SECONDS)}")
    call(player, "getPositionMs")

    listOf(player, alipay, reporting).forEach { it.destroy() }
    println("modules destroyed")
  }
}
