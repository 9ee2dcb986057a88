package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.project.Project

// A project's activity as the host status reports it: no controller has been active and no progress is running yet.
class UnattendedHostActivityTracker {
  val secondsSinceLastControllerActivity: Long? = null

  val anyProgressRunning: Boolean = false

  companion object {
    fun getInstance(project: Project): UnattendedHostActivityTracker = project.getService(UnattendedHostActivityTracker::class.java)
  }
}
