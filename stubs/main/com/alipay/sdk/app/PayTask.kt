// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here). payV2 answers as an
// unpaid payment; only a test's own call to answerForTest sets another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
  val version: String = "stand-in-15.8"

  fun payV2(order: String, showLoading: Boolean): Map<String, String> =
    testAnswer?.invoke(order)
      ?: mapOf(
        "resultStatus" to "6001",
        "memo" to "payment not completed: no payment service is available",
        "result" to "",
      )

  companion object {
    @Volatile private var testAnswer: ((String) -> Map<String, String>)? = null

    /** For tests only: answers later payV2 calls with [answer], or the unpaid answer for null. */
    @JvmStatic
    fun answerForTest(answer: ((String) -> Map<String, String>)?) {
      testAnswer = answer
    }
  }
}
