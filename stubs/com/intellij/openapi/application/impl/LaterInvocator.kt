// Stand-in for the IDE platform's modality bookkeeping (the host that loads this plug-in).
package com.intellij.openapi.application.impl

import java.awt.Dialog
import java.awt.Window

object LaterInvocator {
  // Closes every modal dialog that is showing.
  fun forceLeaveAllModals() {
    Window.getWindows().filter { it is Dialog && it.isModal && it.isShowing }.forEach { it.dispose() }
  }
}
