package uts.sdk.modules.lyPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// ---------- MyApiResult：通用返回结果（示例：三个字段的组合） ----------
open class MyApiResult(
  @JsonNotNull open var fieldA: Number
  , @JsonNotNull open var fieldB: Boolean = false
  , @JsonNotNull open var fieldC: String
) : UTSObject()
