// Stand-in for the reward server that ConfigManager talks to: a local HTTP server on 127.0.0.1
// (okhttp's MockWebServer) that answers each path with the JSON file of that path in a folder,
// e.g. /luckycat/open/v1/task/redpack_popup -> <folder>/luckycat/open/v1/task/redpack_popup.json,
// and 404 for a path without a file. It records every request it was asked.
package com.bytedance.ug.sdk.luckycat.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class RewardServerStub(private val folder: File) : AutoCloseable {

    private val server = MockWebServer()

    /** Every request, in the order it came. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val file = File(folder, request.requestUrl!!.encodedPath.trimStart('/') + ".json")
                return if (file.isFile) {
                    MockResponse().setHeader("Content-Type", "application/json").setBody(file.readText())
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The address to give ConfigManager as its api host. */
    val apiHost: String
        get() = server.url("").toString().trimEnd('/')

    /** Sets the answer of a path, e.g. answer("/luckycat/open/v1/task/redpack_popup", "{...}"). */
    fun answer(path: String, json: String) {
        File(folder, path.trimStart('/') + ".json").apply { parentFile!!.mkdirs() }.writeText(json)
    }

    /** The requests to a path, with the body each carried. */
    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.requestUrl!!.encodedPath == path }

    override fun close() {
        server.shutdown()
    }
}
