// Stand-in for the IDE platform's host status model (the host that loads this plug-in), written as JSON through Gson.
package com.intellij.remoteDev.hostStatus

import com.google.gson.Gson

data class UnattendedHostStatus(
  val backendPid: Long,
  val buildNumber: String,
  val jreBuild: String,
  val isUnattendedMode: Boolean,
  val isBackendUnresponsive: Boolean,
  val isBackendHanging: Boolean,
  val backendHome: String,
  val directLink: String?,
  val connectedClient: String?,
  val clientId: String?,
  val projects: List<UnattendedHostPerProjectStatus> = emptyList(),
) {
  fun toJson(): String = Gson().toJson(this)
}

data class UnattendedHostPerProjectStatus(
  val name: String,
  val projectPath: String,
  val linkToPath: String?,
  val hostId: String,
  val clientJetBrainsClientId: String?,
  val clientId: String?,
  val isClientConnected: Boolean,
  val secondsSinceLastControllerActivity: Long?,
  val anyProgressRunning: Boolean,
  val attendees: List<String>,
)
