/*
 * Bridges the message archive to the script layer. archiveOperation needs the current uni
 * activity, fails with "unavailable" when there is none, and otherwise passes the request to
 * MessageArchive.run. archiveOperationByJs first wraps its UTSCallback arguments as function
 * values.
 */
package uts.sdk.modules.lanvodorMessageArchive

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun archiveOperation(
  operation: String,
  key: String,
  value: String,
  success: (String) -> Unit,
  fail: (String) -> Unit,
) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    fail("unavailable")
    return
  }
  MessageArchive.run(activity, operation, key, value, success, fail)
}

fun archiveOperationByJs(
  operation: String,
  key: String,
  value: String,
  success: UTSCallback,
  fail: UTSCallback,
) {
  if (success.fnJS == null) {
    success.fnJS = { result: String ->
      success.invoke(result)
    }
  }
  val assuredSuccess = success.fnJS as (String) -> Unit
  if (fail.fnJS == null) {
    fail.fnJS = { code: String ->
      fail.invoke(code)
    }
  }
  val assuredFail = fail.fnJS as (String) -> Unit
  archiveOperation(operation, key, value, assuredSuccess, assuredFail)
}
