/*
 * Blocks the UI thread on a latch, expects both flags to report hanging, then releases it and
 * expects both to report answering.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import java.util.concurrent.CountDownLatch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UnattendedHostUiDiagnosticsServiceTest {
  @Test
  fun `a blocked UI thread is reported hanging and a free one answering`() {
    val service = UnattendedHostUiDiagnosticsService.getInstance()
    val release = CountDownLatch(1)
    application.invokeLater({ release.await() }, ModalityState.any())

    // With the UI thread blocked, the first post times out after 200 ms, and that alone makes both
    // flags true.
    assertEquals(true to true, service.checkMainThreadStatus(200))
    assertTrue(service.isBackendUnresponsive())

    release.countDown()
    assertEquals(false to false, service.checkMainThreadStatus())
    assertFalse(service.isBackendUnresponsive())
  }
}
