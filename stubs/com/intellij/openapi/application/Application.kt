// Stand-in for the IDE platform's application (the host that loads this plug-in): its UI thread is the AWT event thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import java.awt.EventQueue
import kotlin.system.exitProcess

class Application : ComponentManager() {
  // The stand-in host has no modal dialogs of its own, so every modality state runs at once on the UI thread.
  fun invokeLater(runnable: Runnable, state: ModalityState) {
    EventQueue.invokeLater(runnable)
  }

  // The stand-in cannot relaunch itself: a restart is logged as asked, then the process ends.
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    if (restart) Logger.getInstance(Application::class.java).warn("restart asked; the stand-in host exits without relaunching")
    exitProcess(0)
  }
}

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()
    val NON_MODAL = ModalityState()

    fun any() = ANY
  }
}

class ApplicationInfo private constructor() {
  // The running host's build number, as its start command gives it.
  val build: String = System.getProperty("idea.build.number", "unknown")

  companion object {
    private val instance = ApplicationInfo()

    fun getInstance() = instance
  }
}

object PathManager {
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")
}

// A command the host runs from its command line, registered in plugin.xml as an appStarter.
interface ApplicationStarter {
  fun main(args: List<String>)
}
