// Stand-in for the Alipay SDK's EnvUtils (a billing service, not rebuilt here): which Alipay
// environment the SDK talks to.
package com.alipay.sdk.app

object EnvUtils {
  enum class EnvEnum { ONLINE, SANDBOX }

  @Volatile private var env = EnvEnum.ONLINE

  @JvmStatic
  fun setEnv(value: EnvEnum) {
    env = value
  }

  @JvmStatic
  fun isSandBox(): Boolean = env == EnvEnum.SANDBOX
}
