// Stand-in for the IDE platform's built-in server responses (the host that loads this plug-in).
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpUtil

// Writes the response with its content length; the connection stays open only where the request asks for keep-alive.
fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  val keepAlive = request != null && HttpUtil.isKeepAlive(request)
  if (this is FullHttpResponse) HttpUtil.setContentLength(this, content().readableBytes().toLong())
  HttpUtil.setKeepAlive(this, keepAlive)
  val written = channel.writeAndFlush(this)
  if (!keepAlive) written.addListener(ChannelFutureListener.CLOSE)
}
