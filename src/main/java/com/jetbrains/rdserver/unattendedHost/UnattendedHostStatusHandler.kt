/*
 * Serves an HTTP GET status endpoint that answers only when a query parameter matches a token read
 * from an environment variable or, if that is blank, a system property of the same name. With no
 * exit parameter it returns status JSON from UnattendedStatusUtil. With one, it replies OK with an
 * empty body, then queues leaving all modal dialogs and exiting the application, optionally
 * restarting. Every string literal it uses is resolved through decryptString, which caches decoded
 * entries in a companion-level array shared by all instances.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.util.application
import com.intellij.util.text.nullize
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.CharBuffer
import java.security.MessageDigest
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

class UnattendedHostStatusHandler : HttpRequestHandler() {

  companion object {
    /**
     * Seven values cycled by character position in unpack and combined with that call's key.
     */
    private val CHUNK_MASK = intArrayOf(19, 21, 85, 38, 14, 62, 37)

    /**
     * 256 entries, indexed by the low byte of an entry's first character to get the base
     * subtracted from both running keys.
     */
    private val KEY_TABLE = intArrayOf(
      253, 73, 158, 19, 37, 224, 97, 167, 199, 44,
      49, 67, 161, 192, 105, 3, 58, 123, 86, 160,
      229, 46, 30, 230, 175, 133, 197, 231, 70, 214,
      244, 126, 174, 183, 135, 94, 18, 189, 164, 146,
      203, 27, 112, 125, 6, 248, 113, 215, 132, 223,
      45, 108, 77, 200, 152, 29, 82, 0, 52, 177,
      130, 69, 251, 39, 11, 68, 181, 34, 71, 221,
      115, 55, 131, 41, 176, 40, 172, 92, 220, 237,
      210, 90, 33, 239, 242, 228, 238, 156, 252, 26,
      56, 74, 83, 4, 243, 99, 104, 12, 53, 116,
      145, 84, 54, 57, 233, 195, 7, 43, 32, 15,
      114, 190, 166, 173, 38, 117, 249, 100, 91, 134,
      159, 80, 153, 141, 205, 81, 17, 236, 127, 5,
      188, 106, 20, 154, 28, 196, 31, 235, 184, 118,
      240, 98, 93, 85, 209, 246, 48, 178, 211, 22,
      198, 111, 42, 61, 139, 170, 10, 140, 212, 9,
      136, 35, 234, 147, 225, 162, 222, 138, 165, 25,
      96, 2, 151, 128, 59, 180, 51, 217, 122, 87,
      206, 208, 110, 119, 36, 101, 150, 169, 137, 168,
      8, 129, 14, 213, 50, 62, 247, 72, 16, 1,
      78, 88, 186, 202, 76, 102, 163, 144, 148, 79,
      218, 47, 66, 75, 89, 191, 103, 121, 216, 226,
      109, 124, 65, 157, 13, 142, 204, 219, 155, 245,
      193, 143, 241, 207, 120, 107, 187, 194, 232, 182,
      63, 227, 179, 95, 60, 254, 64, 149, 250, 21,
      255, 201, 24, 23, 171, 185
    )

    private val ENCRYPTED_STRINGS = arrayOfNulls<String>(15).also {
      val filled = unpack("", 32, 107, it, 0)
      unpack("", 16, 63, it, filled)
    }

    /**
     * Cache parallel to ENCRYPTED_STRINGS; a null slot means that entry has not been decoded yet.
     */
    private val DECRYPTED_STRINGS = arrayOfNulls<String>(15)

    // Splits a packed string into length-prefixed chunks and unmasks each of them into the table.
    private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Returns the next free table index, so a second call continues filling where the first
      // stopped.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASK[index % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) return count
        // After the first chunk, each chunk's length is the code of the single character before
        // it, which is skipped.
        length = packed[position].code
        position++
      }
    }

    // Decodes an entry of the string table; results are cached per slot.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot comes only from index and key, so it must fall within 0..14 or the lookup throws.
      val slot = (index xor key xor 0x6fec) and 0xffff
      DECRYPTED_STRINGS[slot]?.let { return it }
      val chars = ENCRYPTED_STRINGS[slot]!!.toCharArray()
      val base = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // The subtraction wraps into 0..255: a low byte of 10 with base 30 gives -20, then 236.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys, so each decoded character depends on
      // every earlier character of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte, then mixes in the character just decoded.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interning makes repeated lookups return one shared instance.
      val result = String(chars).intern()
      DECRYPTED_STRINGS[slot] = result
      return result
    }
  }

  /**
   * Instance fields, resolved once per handler construction from the shared cache.
   */
  private val STATUS_PREFIX = decryptString(1340190750 - 5168, -1340190750 - -2479, 131079447114754L.toInt())
  private val TOKEN_VARIABLE_NAME = decryptString(1340190750 - 5167, -1340190750 - -11701, 131079447114754L.toInt())

  /**
   * nullize(true) treats a blank value as absent, so an empty environment variable falls back to
   * the property.
   */
  private val token: ByteArray? =
    (System.getenv(TOKEN_VARIABLE_NAME).nullize(true) ?: System.getProperty(TOKEN_VARIABLE_NAME).nullize(true))?.toByteArray()

  override fun isSupported(request: FullHttpRequest): Boolean =
    request.method() == HttpMethod.GET && request.uri().startsWith(STATUS_PREFIX)

  /**
   * The handler is reachable only when a non-empty token is configured.
   */
  override fun isAccessible(request: HttpRequest) = token != null && !token.isEmpty()

  override fun process(urlDecoder: QueryStringDecoder,
                       request: FullHttpRequest,
                       context: ChannelHandlerContext): Boolean {
    val pars = urlDecoder.parameters()
    val requestToken = pars.get(decryptString(-612752250 - -14149, 612752250 - 10180, 49211122529327L.toInt()))?.firstOrNull().nullize(true)?.toByteArray()
    // MessageDigest.isEqual compares the whole arrays without stopping early. A missing or
    // mismatched token gets 403, and returning true marks the request handled.
    if (requestToken == null || !MessageDigest.isEqual(requestToken, token)) {
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN).send(context.channel(), request)
      return true
    }
    val exitValues = pars.get(decryptString(-612752250 - -14146, -612752250 - -13910, 49211122529327L.toInt())) ?: emptyList()
    // Any occurrence of the parameter selects the exit path, whatever its value.
    if (exitValues.isEmpty()) {
      val statusJson = UnattendedStatusUtil.getStatusJson()
      val response = DefaultFullHttpResponse(
        HttpVersion.HTTP_1_1,
        HttpResponseStatus.OK,
        ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(statusJson), Charsets.UTF_8)
      )
      response.headers().set(HttpHeaderNames.CONTENT_TYPE, decryptString(-612752250 - -14152, 612752250 - 10356, 49211122529327L.toInt()))
      response.send(context.channel(), request)
      return true
    }
    // The reply is sent before exiting is queued, so the client still receives it.
    DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK).send(context.channel(), request)
    // Running with ModalityState.any lets this run while a modal dialog is open; the exit below is
    // queued NON_MODAL, so it waits until the modals have closed.
    application.invokeLater(
      { LaterInvocator.forceLeaveAllModals() },
      ModalityState.any())
    application.invokeLater(
      {
        // Restart is chosen by any occurrence of this parameter, read inside the queued task from
        // the captured map.
        val restartValues = pars[decryptString(-1526310150 - 6905, 1526310150 + 19762, 139395932237795L.toInt())]
        val restart = restartValues != null && !restartValues.isEmpty()
        // Exits forced and without asking for confirmation, restarting when requested.
        application.exit(true, true, restart)
      }, ModalityState.NON_MODAL)
    return true
  }
}
