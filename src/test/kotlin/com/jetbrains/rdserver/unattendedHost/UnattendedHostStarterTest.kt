/*
 * Runs the unattended host start on two new temporary folders, then checks the shared manager and
 * that each opened project keeps its given path, in order.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class UnattendedHostStarterTest {
  @Test
  fun `the start turns unattended mode on, makes the direct link and opens each folder with its path`(@TempDir folder: Path) {
    val paths = listOf("a", "b").map { Files.createDirectory(folder.resolve(it)).toString() }

    UnattendedHostStarter().main(paths)

    val manager = UnattendedHostManager.getInstance()
    assertTrue(manager.isUnattendedMode())
    assertNotNull(manager.remoteDevDirectLink())
    // Compares the whole list, so any other project opened earlier in the process would fail it.
    assertEquals(paths, ProjectManager.getInstance().openProjects.map { it.getUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_PATH_KEY) })
  }
}
