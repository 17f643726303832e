// Stand-in for the NewPipe Extractor library's downloader (org.schabi.newpipe.extractor.downloader):
// the HTTP seam through which the stand-in extractor reaches the video platform. Written from the app's calls.
package org.schabi.newpipe.extractor.downloader

/** Carries the extractor's requests to the network; the app gives one to NewPipe.init. */
abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)

class Response(val code: Int, val body: String)
