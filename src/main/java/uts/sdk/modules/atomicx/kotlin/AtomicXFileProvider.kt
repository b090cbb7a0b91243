package uts.sdk.modules.atomicx.kotlin

import androidx.core.content.FileProvider

/**
 * AtomicXFileProvider is the module's own subclass of Android's FileProvider.
 */
class AtomicXFileProvider : FileProvider()
