package com.jetbrains.rdserver.followMe

import com.intellij.openapi.project.Project

// The users who attend a project, by client id; none until a client joins.
class FollowMeManager {
  data class User(val name: String)

  fun getUsers(): Map<String, User> = emptyMap()

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.getService(FollowMeManager::class.java)
  }
}
