package uts.sdk.modules.lyPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// ---------- MyApiOptions：选项类型 ----------
open class MyApiOptions(
  @JsonNotNull open var paramA: Boolean = false
  , open var success: ((res: MyApiResult) -> Unit)? = null
  , open var fail: ((err: MyApiFail) -> Unit)? = null
  , open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
