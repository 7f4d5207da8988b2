/*
 * Sends debug messages to Timber, optionally tagged with the class's simple name.
 */
package com.velrifen.helper.utilities

import timber.log.Timber

/**
 * Debug logging.
 */
object D {

    @JvmStatic
    fun debug(msg: String) = Timber.d(msg)

    @JvmStatic
    fun debugClass(cls: Class<*>, msg: String) = Timber.tag(cls.simpleName).d(msg)
}
