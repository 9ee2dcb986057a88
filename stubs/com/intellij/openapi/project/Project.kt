// Stand-in for the IDE platform's projects (the host that loads this plug-in): a project is an open folder.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Key
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String, val isDefault: Boolean = false) : ComponentManager() {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    userData[key] = value
  }
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  // Opens the folder at the path as a project; null where there is no such folder.
  fun loadAndOpenProject(path: String): Project? {
    val folder = File(path)
    if (!folder.isDirectory) return null
    return Project(folder.name).also { projects.add(it) }
  }

  companion object {
    private val instance = ProjectManager()

    fun getInstance() = instance
  }
}
