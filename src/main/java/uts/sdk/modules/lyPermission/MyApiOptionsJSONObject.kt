/*
 * myApiByJs copies these fields into MyApiOptions, wrapping each callback in a typed lambda.
 */
package uts.sdk.modules.lyPermission

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 基于 UTSJSONObject 的选项类型，供 JS 调用使用
open class MyApiOptionsJSONObject : UTSJSONObject() {
  /**
   * False by default, which sends myApi down its fail path.
   */
  open var paramA: Boolean = false
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
