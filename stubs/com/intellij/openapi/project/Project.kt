// Stand-in for the IDE platform's projects (the host that loads this plug-in): a project is an open folder.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

class Project(val name: String, val isDefault: Boolean = false) : ComponentManager() {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    userData[key] = value
  }
}

class ProjectManager private constructor() {
  val openProjects: Array<Project>
    get() = emptyArray()

  companion object {
    private val instance = ProjectManager()

    fun getInstance() = instance
  }
}
