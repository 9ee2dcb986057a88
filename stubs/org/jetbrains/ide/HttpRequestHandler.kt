// Stand-in for the IDE platform's built-in server request handler (the host that loads this plug-in).
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

abstract class HttpRequestHandler {
  abstract fun isSupported(request: FullHttpRequest): Boolean

  abstract fun isAccessible(request: HttpRequest): Boolean

  // Answers the request and returns true, or returns false to leave it to the next handler.
  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
