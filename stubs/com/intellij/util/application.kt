// Stand-in for the IDE platform's application accessor (the host that loads this plug-in).
package com.intellij.util

import com.intellij.openapi.application.Application

val application = Application()
