/*
 * Stand-in for the news server (not part of the app): a small working replacement that serves the
 * calls of ServerApi from one JSON data file, on this machine, with the JDK's HTTP server.
 */
package com.velsafen.stub

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class StubNewsServer(dataFile: File, port: Int) {
    private val mapper = ObjectMapper()
    private val data: JsonNode = mapper.readTree(dataFile)
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    /** Every request served, as "METHOD path?query". */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The push tokens the app has sent, oldest first. */
    val tokens: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            try {
                requests.add("${exchange.requestMethod} ${exchange.requestURI}")
                println("stub server: ${requests.last()}")
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, "{}")
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val get = exchange.requestMethod == "GET"
        when {
            get && path == listOf("category", "countries") -> reply(exchange, 200, data["countries"])
            get && path == listOf("pages", "breaking_news") -> reply(exchange, 200, data["breaking_news"])
            get && path.size == 3 && path[0] == "streams" && path[2] == "publications" ->
                reply(exchange, 200, page(query) { p -> p["streams"].any { it.asText() == path[1] } })
            get && path.size == 3 && path[0] == "types" && path[2] == "publications" ->
                reply(exchange, 200, page(query) { p -> p["type"].asText() == path[1] })
            get && path == listOf("search", "publications") -> {
                val text = query["query"].orEmpty()
                val type = query["type"].orEmpty()
                reply(exchange, 200, page(query) { p ->
                    (type.isEmpty() || p["type"].asText() == type) &&
                        (p["title"].asText().contains(text, true) || p["subtitle"].asText().contains(text, true))
                })
            }
            exchange.requestMethod == "PUT" && path == listOf("notifications", "tokens") -> {
                tokens.add(mapper.readTree(exchange.requestBody)["token"].asText())
                reply(exchange, 200, "{}")
            }
            else -> reply(exchange, 404, "{}")
        }
    }

    /** The publications that match, of the country asked for if any, newest first, one page. */
    private fun page(query: Map<String, String>, match: (JsonNode) -> Boolean): List<JsonNode> {
        val country = query["country_id"]
        return data["publications"]
            .filter { match(it) && (country == null || it["country_id"].asText() == country) }
            .sortedByDescending { it["published_at"].asText() }
            .drop(query["offset"]?.toInt() ?: 0)
            .take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
            .map { (it as ObjectNode).deepCopy().apply { remove("streams"); remove("country_id") } }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = if (body is String) body.toByteArray() else mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
