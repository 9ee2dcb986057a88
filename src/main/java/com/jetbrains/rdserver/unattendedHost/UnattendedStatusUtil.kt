/*
 * Assembles a status snapshot of this backend and, when asked, serializes it to JSON. getStatus
 * reads process, build, JRE, unattended-mode, UI-diagnostics, direct-link and client values into
 * one UnattendedHostStatus, then adds per-project entries in some cases. Its branches depend on a
 * Boolean and its failures are rethrown through method-handle call sites. Those call sites are
 * linked lazily and cached in a shared atomic array, one cell per call site. Log messages and one
 * fallback path come from a string table that the initializer fills and that decode decrypts into
 * a per-slot cache.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.hostStatus.UnattendedHostPerProjectStatus
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.codeWithMe.model.d
import com.jetbrains.rdserver.a.f
import com.jetbrains.rdserver.followMe.FollowMeManager
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Stateless apart from the lazily filled linkage cells and the decoded-string cache, both shared
 * by every caller.
 */
object UnattendedStatusUtil {
  val logger: Logger = Logger.getInstance(UnattendedStatusUtil::class.java)

  /**
   * Uses getStatus with its defaults, so the currently open projects are read and linkToPath stays
   * null in any per-project entry.
   */
  fun getStatusJson(): String {
    return getStatus().toJson()
  }

  /**
   * projects defaults to the open projects from ProjectManager. linkToPath is copied unchanged
   * into each per-project status.
   */
  fun getStatus(
    projects: Array<Project>? = null,
    linkToPath: String? = null,
  ): UnattendedHostStatus {
    val key = 109781104003957L
    // flag comes from the call site in linkage cell 0 and selects between two branches at every
    // later "if (flag)". The description below follows the flag == false branch.
    val flag = flowFlag(0, 652597808446486596L, key)
    // With flag false, an explicit non-null array wins, and only a null argument falls back to
    // ProjectManager.
    val projects = if (flag) projects!! else projects ?: try {
      ProjectManager.getInstance().openProjects
    } catch (e: RuntimeException) {
      throw wrapFailure(3, e, 714067999720244962L, key)
    }
    val backendPid = ProcessHandle.current().pid()
    val buildNumber = ApplicationInfo.getInstance().build.toString()
    val jreBuild = getJreBuild()
    val unattendedHostManager = UnattendedHostManager.getInstance()
    val isUnattendedMode = unattendedHostManager.isUnattendedMode()
    // Stops at the first non-default project and yields true. An empty array or one holding only
    // default projects yields false.
    val hasNonDefaultProjects = run {
      for (project in projects) {
        val isDefault = try {
          project.isDefault
        } catch (e: RuntimeException) {
          // A failure here passes through linkage cells 4 and then 5, and the result of the outer
          // call is thrown.
          throw wrapFailure(5, wrapFailure(4, e, 714067999720244962L, key), 714067999720244962L, key)
        }
        if (flag) return@run isDefault
        if (!isDefault) return@run true
      }
      false
    }
    val uiDiagnosticsService = UnattendedHostUiDiagnosticsService.getInstance()
    // The pair is read once: first says the backend main thread is hanging, second says one of the
    // projects is hanging.
    val mainThreadStatus = uiDiagnosticsService.checkMainThreadStatus()
    val isBackendHanging = mainThreadStatus.first
    val isOneOfTheProjectsHanging = mainThreadStatus.second
    val directLink = unattendedHostManager.remoteDevDirectLink()
    try {
      // A missing direct link only logs a warning here. Later it also keeps every per-project
      // entry from being built.
      if (directLink == null) logger.warn(decode(-1739917993, 1739917426, key.toInt()))
    } catch (e: RuntimeException) {
      throw wrapFailure(9, e, 714067999720244962L, key)
    }
    // Nullable pair: first becomes connectedClient and second becomes clientId, and both are null
    // when the pair is null.
    val clientApp = f.a.D().D()
    val backendHome = PathManager.getHomePath()
    val isBackendUnresponsive = try {
      // With flag false the backend counts as unresponsive if the service says so or if any
      // project hangs, so a hanging project alone is enough.
      if (flag) uiDiagnosticsService.isBackendUnresponsive()
      else uiDiagnosticsService.isBackendUnresponsive() || isOneOfTheProjectsHanging
    } catch (e: RuntimeException) {
      throw wrapFailure(12, wrapFailure(11, wrapFailure(10, e, 714067999720244962L, key), 714067999720244962L, key), 714067999720244962L, key)
    }
    val connectedClient = try {
      if (flag) null else clientApp?.first
    } catch (e: RuntimeException) {
      throw wrapFailure(13, e, 714067999720244962L, key)
    }
    val clientId = try {
      if (flag) null else clientApp?.second
    } catch (e: RuntimeException) {
      throw wrapFailure(14, e, 714067999720244962L, key)
    }
    // The global status carries no project list, which is what is returned unless projects are
    // reported below.
    val globalStatus = UnattendedHostStatus(
      backendPid,
      buildNumber,
      jreBuild,
      isUnattendedMode,
      isBackendUnresponsive,
      isBackendHanging,
      backendHome,
      directLink,
      connectedClient,
      clientId,
    )
    val shouldReportProjects = try {
      // With flag false, projects are reported only in unattended mode and only when at least one
      // non-default project exists.
      if (flag) hasNonDefaultProjects else hasNonDefaultProjects && isUnattendedMode
    } catch (e: RuntimeException) {
      throw wrapFailure(15, e, 714067999720244962L, key)
    }
    if (shouldReportProjects) {
      val projectsStatuses = ArrayList<UnattendedHostPerProjectStatus>()
      // Every project, default ones included, is visited, and each produces at most one entry.
      if (!flag) projects.forEach { project ->
        val hostProjectPath = try {
          project.getUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_PATH_KEY)
        } catch (e: RuntimeException) {
          throw wrapFailure(18, wrapFailure(17, wrapFailure(16, e, 714067999720244962L, key), 714067999720244962L, key), 714067999720244962L, key)
        }
        // When the project has no host path stored under UNATTENDED_HOST_PROJECT_PATH_KEY, a
        // decoded table string is used in its place.
        val projectPath = hostProjectPath ?: try {
          decode(-1739917999, -1739944447, key.toInt())
        } catch (e: RuntimeException) {
          throw wrapFailure(18, e, 714067999720244962L, key)
        }

        // Collects the name of each user known to this project's FollowMeManager, dropping the map
        // keys.
        val attendees = FollowMeManager.getInstance(project).getUsers().map { (_, user) -> user.name }

        // Without a direct link no entry is added, so the list stays empty for every project.
        if (directLink != null) {
          val activityTracker = UnattendedHostActivityTracker.getInstance(project)
          val name = project.name
          val isClientConnected = try {
            // True whenever getControllerSessionOrNull returns non-null. This is evaluated once
            // per project.
            getControllerSessionOrNull() != null
          } catch (e: RuntimeException) {
            throw wrapFailure(20, e, 714067999720244962L, key)
          }
          val secondsSinceLastControllerActivity = activityTracker.secondsSinceLastControllerActivity
          val anyProgressRunning = activityTracker.anyProgressRunning
          projectsStatuses.add(UnattendedHostPerProjectStatus(
            name,
            projectPath,
            linkToPath,
            hostId = directLink,
            clientJetBrainsClientId = try {
              if (flag) null else clientApp?.first
            } catch (e: RuntimeException) {
              throw wrapFailure(21, e, 714067999720244962L, key)
            },
            clientId = try {
              if (flag) null else clientApp?.second
            } catch (e: RuntimeException) {
              throw wrapFailure(22, e, 714067999720244962L, key)
            },
            isClientConnected = isClientConnected,
            secondsSinceLastControllerActivity = secondsSinceLastControllerActivity,
            anyProgressRunning = anyProgressRunning,
            attendees = attendees,
          ))
        }
      }
      try {
        // Sizes differ when the direct link is null (the list is empty but projects is not), which
        // triggers the warning.
        if (projectsStatuses.size != projects.size) {
          logger.warn(decode(-1739917998, 1739932589, key.toInt()))
        }
      } catch (e: RuntimeException) {
        throw wrapFailure(23, e, 714067999720244962L, key)
      }
      // Repeats the global fields positionally and adds the collected list, which may be empty.
      return globalStatus.copy(
        backendPid,
        buildNumber,
        jreBuild,
        isUnattendedMode,
        isBackendUnresponsive,
        isBackendHanging,
        backendHome,
        directLink,
        connectedClient,
        clientId,
        projectsStatuses,
      )
    }
    return globalStatus
  }

  private
  fun passThrough(e: RuntimeException): RuntimeException {
    return e
  }

  // Call sites bootstrapped through d, one cell per site
  private fun bootstrapHandle(): MethodHandle {
    var linked = Linkage.cells.get(1)
    if (linked == null) {
      linked = try {
        Linkage.keep(
          1,
          MethodHandles.lookup().findStatic(
            d::class.java,
            "",
            MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java),
          ),
          null,
        )
      } catch (error: ReflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(error))
      } catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
    }
    // get throws the stored LinkageError instead of returning a handle.
    return linked.get() as MethodHandle
  }

  /**
   * First use of a cell bootstraps a CallSite with the given type. Later uses return the cached
   * site or rethrow the cached LinkageError. Errors that are not LinkageErrors escape uncached.
   */
  private fun linkedSite(cell: Int, type: MethodType): CallSite {
    var linked = Linkage.cells.get(cell)
    if (linked == null) {
      linked = try {
        Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null)
      } catch (error: LinkageError) {
        Linkage.keep(cell, null, error)
      }
    }
    return linked.get() as CallSite
  }

  /**
   * The seed and key are passed to the call site in the given cell, and its Boolean result is
   * returned.
   */
  private fun flowFlag(cell: Int, seed: Long, key: Long): Boolean {
    val type = MethodType.methodType(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return linkedSite(cell, type).target.invokeWithArguments(seed, key) as Boolean
  }

  /**
   * The call site in the given cell is handed the caught exception plus seed and key, and callers
   * throw the RuntimeException it returns. Nested calls chain several cells in order, for example
   * 10, then 11, then 12.
   */
  private fun wrapFailure(cell: Int, e: Any, seed: Long, key: Long): RuntimeException {
    val type = MethodType.methodType(RuntimeException::class.java, Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return linkedSite(cell, type).target.invokeWithArguments(e, seed, key) as RuntimeException
  }

  /**
   * Holds either a linked value or the LinkageError that linking raised, never replaced once
   * stored.
   */
  private class Linkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * One cell per call-site number. flowFlag uses 0, the bootstrap handle uses 1, and
       * wrapFailure uses 3 to 23.
       */
      val cells = AtomicReferenceArray<Linkage>(26)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // compareAndSet lets the first writer win. Reading the cell back gives every racing thread
        // that same Linkage.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      /**
       * arguments are the lookup, the name and the MethodType, in that order, as the bootstrap
       * handle expects.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // The target must have exactly the requested MethodType (arguments[2]), otherwise
          // WrongMethodTypeException is raised and then wrapped.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
       * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
       * for anything else.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The cause chain keeps the original cause when present and otherwise the reflective
        // exception itself.
        error.initCause(thrown.cause ?: thrown)
        return error
      }
    }
  }

  // Encrypted string table and its decrypted entries
  private val encoded: Array<String?>

  /**
   * Decrypted strings, indexed by the same slot as encoded and filled on first use.
   */
  private val cache: Array<String?>

  private
  /**
   * Decrypts the table entry chosen by index and key, using a shift picked by the entry's first
   * char and two rolling keys derived from seed xor key. The result is interned and cached.
   */
  fun decode(index: Int, seed: Int, key: Int): String {
    // Kotlin infix operators bind left to right, so this is ((index xor key) xor -480) and 65535,
    // which keeps the low 16 bits.
    val slot = index xor key xor -480 and 65535
    if (cache[slot] == null) {
      val chars = encoded[slot]!!.toCharArray()
      // Fixed lookup on the low byte of the first char. A low byte of 255 falls to the else
      // branch.
      val shift = when (chars[0].code and 255) {
        0 -> 30
        1 -> 2
        2 -> 174
        3 -> 158
        4 -> 205
        5 -> 111
        6 -> 112
        7 -> 131
        8 -> 85
        9 -> 196
        10 -> 89
        11 -> 22
        12 -> 178
        13 -> 17
        14 -> 248
        15 -> 80
        16 -> 143
        17 -> 141
        18 -> 172
        19 -> 15
        20 -> 52
        21 -> 235
        22 -> 194
        23 -> 240
        24 -> 197
        25 -> 227
        26 -> 218
        27 -> 32
        28 -> 132
        29 -> 201
        30 -> 169
        31 -> 255
        32 -> 221
        33 -> 181
        34 -> 162
        35 -> 185
        36 -> 234
        37 -> 237
        38 -> 18
        39 -> 180
        40 -> 243
        41 -> 253
        42 -> 150
        43 -> 104
        44 -> 36
        45 -> 117
        46 -> 42
        47 -> 14
        48 -> 225
        49 -> 126
        50 -> 50
        51 -> 115
        52 -> 124
        53 -> 251
        54 -> 155
        55 -> 199
        56 -> 136
        57 -> 86
        58 -> 173
        59 -> 151
        60 -> 252
        61 -> 94
        62 -> 219
        63 -> 171
        64 -> 58
        65 -> 105
        66 -> 28
        67 -> 149
        68 -> 230
        69 -> 100
        70 -> 107
        71 -> 48
        72 -> 154
        73 -> 99
        74 -> 21
        75 -> 103
        76 -> 41
        77 -> 203
        78 -> 78
        79 -> 134
        80 -> 145
        81 -> 76
        82 -> 125
        83 -> 40
        84 -> 159
        85 -> 35
        86 -> 102
        87 -> 147
        88 -> 61
        89 -> 81
        90 -> 98
        91 -> 241
        92 -> 246
        93 -> 204
        94 -> 97
        95 -> 7
        96 -> 238
        97 -> 239
        98 -> 247
        99 -> 93
        100 -> 202
        101 -> 176
        102 -> 200
        103 -> 66
        104 -> 138
        105 -> 210
        106 -> 88
        107 -> 38
        108 -> 53
        109 -> 120
        110 -> 209
        111 -> 140
        112 -> 62
        113 -> 34
        114 -> 208
        115 -> 223
        116 -> 68
        117 -> 83
        118 -> 16
        119 -> 90
        120 -> 212
        121 -> 156
        122 -> 101
        123 -> 25
        124 -> 254
        125 -> 183
        126 -> 4
        127 -> 165
        128 -> 206
        129 -> 232
        130 -> 122
        131 -> 242
        132 -> 26
        133 -> 45
        134 -> 127
        135 -> 51
        136 -> 84
        137 -> 116
        138 -> 215
        139 -> 163
        140 -> 231
        141 -> 130
        142 -> 39
        143 -> 137
        144 -> 175
        145 -> 33
        146 -> 106
        147 -> 244
        148 -> 70
        149 -> 27
        150 -> 60
        151 -> 59
        152 -> 0
        153 -> 191
        154 -> 29
        155 -> 118
        156 -> 188
        157 -> 224
        158 -> 187
        159 -> 54
        160 -> 146
        161 -> 249
        162 -> 164
        163 -> 110
        164 -> 56
        165 -> 152
        166 -> 190
        167 -> 79
        168 -> 5
        169 -> 207
        170 -> 160
        171 -> 55
        172 -> 82
        173 -> 108
        174 -> 113
        175 -> 153
        176 -> 220
        177 -> 166
        178 -> 168
        179 -> 121
        180 -> 24
        181 -> 11
        182 -> 63
        183 -> 189
        184 -> 43
        185 -> 198
        186 -> 64
        187 -> 142
        188 -> 44
        189 -> 133
        190 -> 77
        191 -> 129
        192 -> 65
        193 -> 184
        194 -> 167
        195 -> 57
        196 -> 23
        197 -> 69
        198 -> 182
        199 -> 245
        200 -> 216
        201 -> 46
        202 -> 9
        203 -> 192
        204 -> 19
        205 -> 186
        206 -> 114
        207 -> 75
        208 -> 73
        209 -> 87
        210 -> 13
        211 -> 71
        212 -> 3
        213 -> 95
        214 -> 31
        215 -> 226
        216 -> 67
        217 -> 6
        218 -> 170
        219 -> 123
        220 -> 139
        221 -> 177
        222 -> 195
        223 -> 20
        224 -> 47
        225 -> 214
        226 -> 233
        227 -> 1
        228 -> 236
        229 -> 135
        230 -> 193
        231 -> 96
        232 -> 179
        233 -> 92
        234 -> 250
        235 -> 229
        236 -> 222
        237 -> 37
        238 -> 8
        239 -> 74
        240 -> 12
        241 -> 211
        242 -> 109
        243 -> 157
        244 -> 119
        245 -> 10
        246 -> 213
        247 -> 148
        248 -> 72
        249 -> 217
        250 -> 161
        251 -> 91
        252 -> 128
        253 -> 144
        254 -> 49
        else -> 228
      }
      val mix = seed xor key
      // The low byte minus shift, wrapped into 0..255. For example, low byte 10 with shift 30
      // gives -20, which becomes 236.
      var evenKey = (mix and 255) - shift
      if (evenKey < 0) {
        evenKey = 256 + evenKey
      }
      // Same as evenKey but taken from bits 8 to 15 of mix.
      var oddKey = (mix and 65535).ushr(8) - shift
      if (oddKey < 0) {
        oddKey = 256 + oddKey
      }
      var pos = 0
      // Even positions use evenKey and odd positions use oddKey. Each key then rolls using the
      // char just decrypted, so a change to one char alters every later char of the same parity.
      while (pos < chars.size) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // Evaluated left to right as (((k shl 5) or (k ushr 3)) xor c) and 255. With k=236 this
          // gives 7581 and 255 = 157, and c='a' (97) yields 157 xor 97 = 252.
          evenKey = evenKey shl 5 or evenKey.ushr(3) xor chars[pos].code and 255
        } else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = oddKey shl 5 or oddKey.ushr(3) xor chars[pos].code and 255
        }
        pos++
      }
      // Interning lets repeated calls for one slot return the same String instance.
      cache[slot] = String(chars).intern()
    }
    return cache[slot]!!
  }
  /**
   * Fills the nine-entry table from two data blocks. Each block is read as segments, each preceded
   * by a char giving its length, except the first segment, whose length is preset.
   */
  init {
    val table = arrayOfNulls<String>(9)
    var count = 0
    var data = ""
    var dataLength = data.length
    // Preset length of the first segment of the first block. The first block's segments are
    // decrypted with segmentKey 102.
    var segmentLength = 26.toChar()
    var offset = -1
    l1@ while (true) {
      var mode = -1
      var segmentKey = 102
      offset++
      var segment = data.substring(offset, offset + segmentLength.code)
      while (true) {
        val decoded = String((segment.toCharArray()).also { chars ->
          for (pos in chars.indices) {
            var mask: Int
            // Each char is XORed with segmentKey xor a mask cycling over seven positions. For
            // example, position 0 with key 102 uses 102 xor 71 = 33.
            when (pos % 7) {
              0 -> {
                mask = 71
              }
              1 -> {
                mask = 60
              }
              2 -> {
                mask = 51
              }
              3 -> {
                mask = 4
              }
              4 -> {
                mask = 91
              }
              5 -> {
                mask = 84
              }
              else -> {
                mask = 63
              }
            }
            chars[pos] = (chars[pos].code xor (segmentKey xor mask)).toChar()
          }
        }).intern()
        // Mode -1 marks the first block: after each segment it continues the outer loop, and at
        // the block's end it switches to the second block. Mode 0 marks the second block, which
        // breaks out once its data ends.
        when (mode) {
          0 -> {
            table[count++] = decoded
            offset += segmentLength.code
            if (offset < dataLength) segmentLength = data[offset] else break@l1
          }
          else -> {
            table[count++] = decoded
            offset += segmentLength.code
            if (offset < dataLength) {
              segmentLength = data[offset]
              continue@l1
            }
            data = ""
            dataLength = data.length
            // Preset length of the second block's first segment.
            segmentLength = 44.toChar()
            offset = -1
          }
        }
        // From here on, the second block's segments use segmentKey 14 and mode 0.
        segmentKey = 14
        offset++
        segment = data.substring(offset, offset + segmentLength.code)
        mode = 0
      }
    }
    // Cache slots start empty and are filled by decode on first request.
    encoded = table
    cache = arrayOfNulls(9)
  }
}
