package com.jetbrains.rdserver.a

// The host's connection to its client: f.a is the one instance, D() its current connection.
class f private constructor() {
  private val connection = Connection()

  fun D(): Connection = connection

  // The connected client's ids (first and second, as the host status reports them); null while no client is connected.
  class Connection {
    private val client: Pair<String, String>? = null

    fun D(): Pair<String, String>? = client
  }

  companion object {
    val a = f()
  }
}
