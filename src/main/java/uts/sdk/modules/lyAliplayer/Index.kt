/*
 * These functions connect UTS JSON objects to LyAliBridge. Outgoing options and commands are
 * serialized with JSON.stringify. String payloads coming back are parsed into UTSJSONObject before
 * they reach the caller, and a payload whose parse yields null never reaches the callback. The
 * ByJs variants wrap a UTSCallback in a Kotlin function and cache it in the callback's fnJS field,
 * so repeated calls with the same UTSCallback reuse one wrapper.
 */
package uts.sdk.modules.lyAliplayer

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 打开 Android 原生播放器，播放器事件通过 callback 返回。
 */
fun openPlayer(options: UTSJSONObject, callback: ((event: UTSJSONObject) -> Unit)) {
  LyAliBridge.open(JSON.stringify(options), fun(payload: String) {
    val data = JSON.parseObject(payload)
    if (data != null) {
      callback(data)
    }
  })
}

/**
 * 给原生播放器投递播放命令，不等待回调。
 */
fun playerCommand(command: UTSJSONObject) {
  LyAliBridge.command(JSON.stringify(command))
}

/**
 * 调用下载中心，并在回调里拿回任务结果或任务列表。
 */
fun downloadCommand(command: UTSJSONObject, callback: ((event: UTSJSONObject) -> Unit)) {
  LyAliBridge.download(JSON.stringify(command), fun(payload: String) {
    val data = JSON.parseObject(payload)
    if (data != null) {
      callback(data)
    }
  })
}

/**
 * 单独封装“获取下载列表”（action=list）。
 */
fun listDownloads(callback: ((event: UTSJSONObject) -> Unit)) {
  // The request is a fixed JSON literal with action "list", the same as calling downloadCommand
  // with that single field.
  LyAliBridge.download("{\"action\":\"list\"}", fun(payload: String) {
    val data = JSON.parseObject(payload)
    if (data != null) {
      callback(data)
    }
  })
}

/**
 * openPlayer 的 JS 版本，接收 UTSCallback。
 */
@Suppress("UNCHECKED_CAST")
fun openPlayerByJs(options: UTSJSONObject, callback: UTSCallback) {
  // 首次调用时把 UTSCallback 包装成 Kotlin 函数并缓存到 fnJS
  val fnJS = callback.fnJS ?: run {
    // The wrapper is stored only when fnJS was null, and the run block then returns the value it
    // just stored.
    callback.fnJS = fun(event: UTSJSONObject) {
      callback.invoke(event)
    }
    callback.fnJS
  }
  // The unchecked cast assumes that whatever is cached in fnJS takes one UTSJSONObject argument.
  openPlayer(options, fnJS as ((event: UTSJSONObject) -> Unit))
}

/**
 * There is no callback here, so no fnJS wrapper is needed; the command is forwarded unchanged.
 */
fun playerCommandByJs(command: UTSJSONObject) {
  playerCommand(command)
}

@Suppress("UNCHECKED_CAST")
fun downloadCommandByJs(command: UTSJSONObject, callback: UTSCallback) {
  val fnJS = callback.fnJS ?: run {
    callback.fnJS = fun(event: UTSJSONObject) {
      callback.invoke(event)
    }
    callback.fnJS
  }
  downloadCommand(command, fnJS as ((event: UTSJSONObject) -> Unit))
}

@Suppress("UNCHECKED_CAST")
fun listDownloadsByJs(callback: UTSCallback) {
  val fnJS = callback.fnJS ?: run {
    callback.fnJS = fun(event: UTSJSONObject) {
      callback.invoke(event)
    }
    callback.fnJS
  }
  listDownloads(fnJS as ((event: UTSJSONObject) -> Unit))
}
