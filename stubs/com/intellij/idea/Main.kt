// Stand-in for the IDE's main (the host that loads this plug-in), doing the IDE's part and no more:
// `<port> <start id> <arguments>...` reads META-INF/plugin.xml, serves the registered HTTP request handlers on the
// built-in server at 127.0.0.1:<port>, and runs the start registered under the id with the rest of the arguments.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import org.w3c.dom.Element

fun main(args: Array<String>) {
  val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(BuiltInServer::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  fun registered(tag: String) = descriptor.getElementsByTagName(tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

  val starter = registered("appStarter").firstOrNull { it.getAttribute("id") == args[1] } ?: error("no start is registered as ${args[1]}")
  val handlers = registered("httpRequestHandler").map { lazy { create<HttpRequestHandler>(it.getAttribute("implementation")) } }
  val server = ServerBootstrap().group(NioEventLoopGroup()).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), BuiltInServer(handlers))
      }
    })
    .bind("127.0.0.1", args[0].toInt()).sync().channel()
  create<ApplicationStarter>(starter.getAttribute("implementation")).main(args.drop(2))
  server.closeFuture().sync()
}

@Suppress("UNCHECKED_CAST")
private fun <T> create(className: String) = Class.forName(className).getDeclaredConstructor().newInstance() as T

// Hands a request to the first handler that supports it and lets it in; a handler that fails is logged and answered 500.
private class BuiltInServer(private val handlers: List<Lazy<HttpRequestHandler>>) : SimpleChannelInboundHandler<FullHttpRequest>() {
  override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
    val status = try {
      val decoder = QueryStringDecoder(request.uri())
      if (handlers.any { it.value.isSupported(request) && it.value.isAccessible(request) && it.value.process(decoder, request, context) }) return
      HttpResponseStatus.NOT_FOUND
    } catch (error: Throwable) {
      Logger.getInstance(BuiltInServer::class.java).warn("${request.uri()}: the request handler failed", error)
      HttpResponseStatus.INTERNAL_SERVER_ERROR
    }
    DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status).send(context.channel(), request)
  }
}
