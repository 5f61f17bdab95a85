/*
 * Exposes album cache operations and file downloads to the script layer. Each typed entry point
 * first fetches the application context and fails at once if there is none, then hands the request
 * to AlbumCache. The ByJs variants turn their UTSCallback arguments into plain function values and
 * then call the typed entry points with the same arguments.
 */
package uts.sdk.modules.lanvodorAlbumCache

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun albumCacheOperation(
  operation: String,
  key: String,
  value: String,
  success: (String) -> Unit,
  fail: (String) -> Unit,
) {
  val context = UTSAndroid.getAppContext()
  if (context == null) {
    fail("unavailable")
    return
  }
  AlbumCache.run(
    context,
    operation,
    key,
    if (operation == "legacy") UTSAndroid.convert2AbsFullPath("_doc/lanvodor-album-transfer") else value,
    success,
    fail,
  )
}

fun downloadAlbumFile(
  url: String,
  authorization: String,
  path: String,
  max: Number,
  done: (Number, String) -> Unit,
  fail: () -> Unit,
) {
  val context = UTSAndroid.getAppContext()
  if (context == null) {
    fail()
    return
  }
  AlbumCache.download(
    context,
    url,
    authorization,
    path,
    max.toDouble(),
    { status, file ->
      done(status, file)
    },
    fail,
  )
}

fun cancelAlbumFile(path: String) {
  AlbumCache.cancel(path)
}

fun albumCacheOperationByJs(
  operation: String,
  key: String,
  value: String,
  success: UTSCallback,
  fail: UTSCallback,
) {
  // An fnJS already set on the callback is reused; otherwise a lambda forwarding to invoke is
  // installed, so the cast below has a function to cast.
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
  albumCacheOperation(operation, key, value, assuredSuccess, assuredFail)
}

fun downloadAlbumFileByJs(
  url: String,
  authorization: String,
  path: String,
  max: Number,
  done: UTSCallback,
  fail: UTSCallback,
) {
  if (done.fnJS == null) {
    done.fnJS = { status: Number, file: String ->
      done.invoke(status, file)
    }
  }
  val assuredDone = done.fnJS as (Number, String) -> Unit
  if (fail.fnJS == null) {
    fail.fnJS = {
      fail.invoke()
    }
  }
  val assuredFail = fail.fnJS as () -> Unit
  downloadAlbumFile(url, authorization, path, max, assuredDone, assuredFail)
}

fun cancelAlbumFileByJs(path: String) {
  cancelAlbumFile(path)
}
