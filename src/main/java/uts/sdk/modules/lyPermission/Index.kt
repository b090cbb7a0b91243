package uts.sdk.modules.lyPermission

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

// ---------- 模块级实现 ----------
val UniErrorSubject: String = "uts-api"

// ---------- 错误映射字典 ----------
val MyAPIErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(9010001, "custom error mseeage1"),
	_uA(9010002, "custom error mseeage2")
))


/**
 * @description 示例 action
 */
val myApi: (options: MyApiOptions) -> Unit = fun(options: MyApiOptions) {
  if (options.paramA) {
	// 0) 成功示例：返回结构化结果并触发 success / complete 回调
    val result = MyApiResult(fieldA = 85, fieldB = true, fieldC = "some message")
    options.success?.invoke(result)  // 若传了 success，则调用
    options.complete?.invoke(result) // 若传了 complete，则调用（无论成功失败都调用）
  } else {
    // 1) 失败示例：创建错误结构
	// 此处以 9010001 为例得到错误信息 ---> "custom error mseeage1"
    val error = MyApiFailImpl(9010001) 						// 结构化错误：fail 回调使用
    options.fail?.invoke(error) 									// 若传了 fail，则调用（收到错误对象）
    // complete receives the same error object that fail got, so complete handlers must accept both
    // result and error types.
    options.complete?.invoke(error) 						// 若传了 complete，也调用一次，便于统一收口
	// 若既无 success 也无 fail，则什么也不做（合法，由调用方自行处理）
  }
}

/**
 * 同步执行示例
 */
val myApiSync: (paramA: Boolean) -> MyApiResult = fun(paramA: Boolean): MyApiResult {
	return MyApiResult(fieldA = 85, fieldB = paramA, fieldC = "some message")
}



/**
 * 申请权限示例
 */

val requestSystemPermission: (permissions: UTSArray<String>) -> UTSPromise<Boolean> = fun(permissions: UTSArray<String>): UTSPromise<Boolean> {
	// The promise never rejects. It resolves true only when every permission is granted, and
	// false when any is denied, so callers only ever receive a Boolean.
	return UTSPromise<Boolean> { resolve, _ ->
	UTSAndroid.requestSystemPermission(
	UTSAndroid.getUniActivity()!!,
	permissions,
	{ allRight, _ ->
		resolve(allRight)
	},
	{ doNotAskAgain, _ ->
		console.log("权限申请被拒绝（不再询问）：", doNotAskAgain)
		resolve(false)
	})
	}
}

// 供 JS 调用的包装
fun myApiByJs(options: MyApiOptionsJSONObject) {
  // The lambdas forward to the JS callbacks; a missing JS callback is skipped through the
  // null-safe call.
  return myApi(MyApiOptions(
	paramA = options.paramA,
	success = { res: MyApiResult -> options.success?.invoke(res) },
	fail = { err: MyApiFail -> options.fail?.invoke(err) },
	complete = { res: Any -> options.complete?.invoke(res) }
  ))
}

fun myApiSyncByJs(paramA: Boolean): MyApiResult {
	return myApiSync(paramA)
}

/**
 * toDeferred adapts the promise for suspending JS callers without changing its resolved value.
 */
suspend fun requestSystemPermissionByJs(permissions: UTSArray<String>): Deferred<Boolean> {
	return requestSystemPermission(permissions).toDeferred()
}
