/*
 * Builds a fail error from a code, stamping the module subject and looking up the message in
 * MyAPIErrors.
 */
package uts.sdk.modules.lyPermission

import io.dcloud.uniapp.UniError

// ---------- MyApiFailImpl：实现类（通过错误码自动补全 errMsg） ----------
open class MyApiFailImpl : UniError, MyApiFail {
  constructor(errCode: Number) : super() {
    this.errSubject = UniErrorSubject
    this.errCode = errCode
	// 依据字典填充 errMsg，未命中则留空
    this.errMsg = MyAPIErrors.get(errCode) ?: ""
  }
}
