// wordpal_aec: the software echo canceller behind NativeAecBridge, on webrtc-audio-processing.
// Each handle is one AudioProcessing instance with echo cancellation on. A call to process takes
// 10 ms of the played reference (480 samples at 48 kHz mono) and 10 ms of the microphone (160
// samples at 16 kHz mono) and cancels the echo in the microphone frame in place.
#include <jni.h>

#include <algorithm>
#include <cmath>

#include "webrtc/modules/audio_processing/include/audio_processing.h"

namespace {

constexpr int kRenderRate = 48000;
constexpr int kRenderSamples = kRenderRate / 100;
constexpr int kCaptureRate = 16000;
constexpr int kCaptureSamples = kCaptureRate / 100;

void toFloat(const jshort* in, float* out, int count) {
  for (int i = 0; i < count; ++i) out[i] = in[i] / 32768.0f;
}

jshort toShort(float value) {
  return static_cast<jshort>(std::max(-32768.0f, std::min(32767.0f, std::round(value * 32768.0f))));
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_app_zaldeno_pcmstreamplayer_NativeAecBridge_create(JNIEnv*, jobject) {
  webrtc::AudioProcessing* apm = webrtc::AudioProcessing::Create();
  if (apm == nullptr) return 0;
  if (apm->echo_cancellation()->enable_drift_compensation(false) != webrtc::AudioProcessing::kNoError ||
      apm->echo_cancellation()->Enable(true) != webrtc::AudioProcessing::kNoError) {
    delete apm;
    return 0;
  }
  return reinterpret_cast<jlong>(apm);
}

JNIEXPORT jint JNICALL Java_app_zaldeno_pcmstreamplayer_NativeAecBridge_process(
    JNIEnv* env, jobject, jlong handle, jshortArray render, jshortArray capture, jint delayMs) {
  auto* apm = reinterpret_cast<webrtc::AudioProcessing*>(handle);
  if (apm == nullptr || env->GetArrayLength(render) < kRenderSamples ||
      env->GetArrayLength(capture) < kCaptureSamples) {
    return webrtc::AudioProcessing::kBadParameterError;
  }
  float renderFrame[kRenderSamples];
  float captureFrame[kCaptureSamples];
  jshort samples[kRenderSamples];

  env->GetShortArrayRegion(render, 0, kRenderSamples, samples);
  toFloat(samples, renderFrame, kRenderSamples);
  float* renderChannels[] = {renderFrame};
  const webrtc::StreamConfig renderConfig(kRenderRate, 1);
  int result = apm->ProcessReverseStream(renderChannels, renderConfig, renderConfig, renderChannels);
  if (result != webrtc::AudioProcessing::kNoError) return result;

  result = apm->set_stream_delay_ms(delayMs);
  if (result != webrtc::AudioProcessing::kNoError) return result;

  env->GetShortArrayRegion(capture, 0, kCaptureSamples, samples);
  toFloat(samples, captureFrame, kCaptureSamples);
  float* captureChannels[] = {captureFrame};
  const webrtc::StreamConfig captureConfig(kCaptureRate, 1);
  result = apm->ProcessStream(captureChannels, captureConfig, captureConfig, captureChannels);
  if (result != webrtc::AudioProcessing::kNoError) return result;

  for (int i = 0; i < kCaptureSamples; ++i) samples[i] = toShort(captureFrame[i]);
  env->SetShortArrayRegion(capture, 0, kCaptureSamples, samples);
  return webrtc::AudioProcessing::kNoError;
}

JNIEXPORT void JNICALL Java_app_zaldeno_pcmstreamplayer_NativeAecBridge_destroy(JNIEnv*, jobject, jlong handle) {
  delete reinterpret_cast<webrtc::AudioProcessing*>(handle);
}

}  // extern "C"
