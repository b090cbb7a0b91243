/*
 * Static helper that writes a display cutout mode into the given window layout parameters.
 */
package uts.sdk.modules.atomicx.kotlin

import android.view.WindowManager

object DisplayCutoutModeHelper {
  @JvmStatic
  public fun setLayoutInDisplayCutoutMode(lp: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    lp.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
  }
}
