package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Tells whether the UI thread answers: a task posted to it must run within the timeout.
class UnattendedHostUiDiagnosticsService {
  @Volatile
  private var backendHanging = false

  // (the backend's UI thread is hanging, one of the projects is hanging); projects run only outside modal dialogs.
  fun checkMainThreadStatus(timeoutMillis: Long = 5000): Pair<Boolean, Boolean> {
    backendHanging = !answers(ModalityState.any(), timeoutMillis)
    return backendHanging to (backendHanging || !answers(ModalityState.NON_MODAL, timeoutMillis))
  }

  // Whether the UI thread did not answer the last check.
  fun isBackendUnresponsive(): Boolean = backendHanging

  private fun answers(state: ModalityState, timeoutMillis: Long): Boolean {
    val ran = CountDownLatch(1)
    application.invokeLater({ ran.countDown() }, state)
    return ran.await(timeoutMillis, TimeUnit.MILLISECONDS)
  }

  companion object {
    fun getInstance(): UnattendedHostUiDiagnosticsService = application.getService(UnattendedHostUiDiagnosticsService::class.java)
  }
}
