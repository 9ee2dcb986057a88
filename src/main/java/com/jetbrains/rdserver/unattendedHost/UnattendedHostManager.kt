package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.a.f
import java.util.UUID

class UnattendedHostManager {
  @Volatile
  private var unattendedMode = false

  @Volatile
  private var directLink: String? = null

  // Turns unattended mode on and makes the host's direct link.
  fun startUnattendedMode() {
    unattendedMode = true
    directLink = "rd://localhost/${UUID.randomUUID()}"
  }

  fun isUnattendedMode(): Boolean = unattendedMode

  // The link a client connects to this host by; null until the host has made it.
  fun remoteDevDirectLink(): String? = directLink

  companion object {
    // The path a project was opened with by the unattended host.
    val UNATTENDED_HOST_PROJECT_PATH_KEY = Key.create<String>("UNATTENDED_HOST_PROJECT_PATH")

    fun getInstance(): UnattendedHostManager = application.getService(UnattendedHostManager::class.java)
  }
}

fun getJreBuild(): String = System.getProperty("java.runtime.version")

// The controlling client's session (its ids); null while no client is connected.
fun getControllerSessionOrNull(): Pair<String, String>? = f.a.D().D()
