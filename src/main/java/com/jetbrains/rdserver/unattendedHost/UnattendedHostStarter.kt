package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager

// The unattended host's start, `unattendedHost <project folder>...`: turns unattended mode on, makes the host's direct
// link and opens each folder as a project that keeps the path it was given.
class UnattendedHostStarter : ApplicationStarter {
  override fun main(args: List<String>) {
    UnattendedHostManager.getInstance().startUnattendedMode()
    for (path in args) {
      ProjectManager.getInstance().loadAndOpenProject(path)?.putUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_PATH_KEY, path)
    }
  }
}
