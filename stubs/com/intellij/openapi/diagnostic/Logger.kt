// Stand-in for the IDE platform's logger (the host that loads this plug-in), through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun warn(message: String, error: Throwable? = null) = logger.log(Level.WARNING, message, error)

  companion object {
    fun getInstance(category: Class<*>) = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}
