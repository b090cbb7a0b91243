/*
 * Declares the error shape for fail callbacks, requiring a numeric errCode.
 */
package uts.sdk.modules.lyPermission

import io.dcloud.uniapp.IUniError

// ---------- MyApiFail：错误对象（供 fail 回调使用） ----------
interface MyApiFail : IUniError {
  override var errCode: Number
}
