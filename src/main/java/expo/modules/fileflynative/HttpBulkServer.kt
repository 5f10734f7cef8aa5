/*
 * Serves registered files over HTTP GET and writes uploaded bytes from HTTP POST to local files,
 * using a raw ServerSocket with one pooled thread per connection and one request per connection.
 * start binds a port and runs acceptLoop, which hands each socket to handleClient; that parses the
 * header block, answers CORS preflight, and routes POST /u/ or /upload/ tokens to handleUpload and
 * GET tokens to serveFile. Tokens come from registerFile, syncFiles and registerUpload, which fill
 * two concurrent maps that request threads read. Both directions copy through two buffers, so a
 * writer thread drains one chunk while the next is read. Upload progress lives in UploadEntry
 * fields that uploadStatus, finalizeUpload and cancelUpload read and change from other threads.
 */
package expo.modules.fileflynative

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Raw-socket HTTP/1.1 server for bulk file downloads and uploads.
 */
object HttpBulkServer {
  /**
   * Also caps the scratch buffer skipFully allocates when skip makes no progress.
   */
  private const val IO_BUF = 1 shl 22          // 4 MiB copy buffer
  /**
   * Applied inside try blocks, so a size the platform refuses leaves its default in place.
   */
  private const val SOCK_BUF = 1 shl 24        // 16 MiB send/receive buffers
  /**
   * The whole request header block, including the blank line that ends it, must fit in this many
   * bytes, or handleClient answers 400.
   */
  private const val HEADER_LIMIT = 64 * 1024

  /**
   * One download offered under token; a size of 0 or less means unknown, and resolveSize then asks
   * the file system or content resolver when the file is served.
   */
  data class FileEntry(
    val token: String,
    val uriOrPath: String,
    val name: String,
    val size: Long,
    val mime: String,
  )

  /**
   * Shared between the POST threads writing bytes and callers polling progress; received sums
   * bytes copied by all requests for this token, and cancelled is checked between chunks.
   */
  data class UploadEntry(
    val token: String,
    val path: String,
    val expectedSize: Long,
    val received: AtomicLong = AtomicLong(0),
    val cancelled: AtomicBoolean = AtomicBoolean(false),
    @Volatile var done: Boolean = false,
    @Volatile var error: String? = null,
  )

  /**
   * Cached pool, so the accept loop and every open connection each get their own thread; daemon
   * threads do not keep the process alive.
   */
  private val executor = Executors.newCachedThreadPool { r: Runnable ->
    Thread(r, "FileFly-HttpBulk").apply {
      isDaemon = true
      priority = Thread.MAX_PRIORITY
    }
  }

  /**
   * Download token to entry; syncFiles replaces the whole set.
   */
  private val entries = ConcurrentHashMap<String, FileEntry>()
  /**
   * Upload token to state; entries leave through cancelUpload, clearUpload or stop.
   */
  private val uploads = ConcurrentHashMap<String, UploadEntry>()
  private val running = AtomicBoolean(false)

  @Volatile private var server: ServerSocket? = null
  @Volatile private var boundPort: Int = 0
  @Volatile private var appContext: Context? = null

  fun isRunning(): Boolean = running.get() && server?.isClosed == false

  fun port(): Int = boundPort

  @Synchronized
  fun start(context: Context, preferredPort: Int): Int {
    // Stored even when already running, replacing any earlier context.
    appContext = context.applicationContext
    if (isRunning()) return boundPort
    var last: Exception? = null
    var port = if (preferredPort > 0) preferredPort else 53417
    repeat(24) {
      try {
        val ss = ServerSocket()
        // Set before bind so a port whose previous socket was recently closed can be bound again.
        ss.reuseAddress = true
        try {
          // Set before bind so it can apply to the sockets accept returns.
          ss.receiveBufferSize = SOCK_BUF
        } catch (_: Exception) {
        }
        ss.bind(InetSocketAddress(port))
        server = ss
        boundPort = ss.localPort
        running.set(true)
        // The accept loop runs on a pool thread, so start returns as soon as the port is bound.
        executor.execute { acceptLoop(ss) }
        return boundPort
      } catch (e: Exception) {
        // Kept so that, after 24 failures, the last bind error is what gets thrown.
        last = e
        port++
      }
    }
    throw last ?: IllegalStateException("HttpBulkServer failed to bind")
  }

  @Synchronized
  fun stop() {
    // Cleared before closing, so acceptLoop treats the exception from the closed socket as
    // shutdown rather than retrying.
    running.set(false)
    try {
      server?.close()
    } catch (_: Exception) {
    }
    server = null
    boundPort = 0
    entries.clear()
    // Keys are copied first because clearUpload removes from the map being iterated; requests
    // already in progress keep their own entry references and finish.
    uploads.keys.toList().forEach { clearUpload(it) }
  }

  /**
   * Clears every download token, then registers each map that has a string "uri"; maps without one
   * are skipped, so the returned list can be shorter than the input. A blank name becomes "file",
   * a missing size 0 (unknown), a missing mime application/octet-stream.
   */
  fun syncFiles(files: List<Map<String, Any?>>): List<String> {
    entries.clear()
    val out = ArrayList<String>(files.size)
    for (m in files) {
      val uriOrPath = m["uri"] as? String ?: continue
      val name = (m["name"] as? String).orEmpty().ifBlank { "file" }
      val size = (m["size"] as? Number)?.toLong() ?: 0L
      val mime = (m["mime"] as? String) ?: "application/octet-stream"
      out.add(registerFile(uriOrPath, name, size, mime))
    }
    return out
  }

  fun registerFile(uriOrPath: String, name: String, size: Long, mime: String): String {
    // The first 20 hex characters of a random UUID; this string is the whole path segment clients
    // request.
    val token = UUID.randomUUID().toString().replace("-", "").take(20)
    entries[token] = FileEntry(token, uriOrPath, name, size, mime.ifBlank {
      "application/octet-stream"
    })
    return token
  }

  fun registerUpload(uriOrPath: String, expectedSize: Long): String {
    val path = toFilesystemPath(uriOrPath)
      ?: throw IllegalArgumentException("Upload path must be a local file URI")
    val token = UUID.randomUUID().toString().replace("-", "").take(20)
    val out = File(path)
    out.parentFile?.mkdirs()
    if (expectedSize > 0) {
      RandomAccessFile(out, "rw").use { it.setLength(expectedSize) }
    } else if (!out.exists()) {
      out.createNewFile()
    }
    try {
      // Removes a leftover sibling directory named after the target, deleting only its direct
      // children; any failure here is ignored.
      val partsDir = File(out.parentFile, ".${out.name}.ffparts")
      if (partsDir.exists()) {
        partsDir.listFiles()?.forEach { it.delete() }
        partsDir.delete()
      }
    } catch (_: Exception) {
    }
    uploads[token] = UploadEntry(token, path, expectedSize.coerceAtLeast(0))
    return token
  }

  /**
   * Null for tokens never registered or already cancelled or cleared.
   */
  fun uploadStatus(token: String): Map<String, Any?>? {
    val u = uploads[token] ?: return null
    return mapOf(
      "token" to u.token,
      "received" to u.received.get(),
      "expected" to u.expectedSize,
      "done" to u.done,
      "cancelled" to u.cancelled.get(),
      "error" to u.error,
    )
  }

  /**
   * Checks run in order: unknown token, cancelled, stored error, then size. With expectedSize 1000
   * and 600 bytes counted, the error "Upload incomplete (600/1000)" is stored and returned; a
   * later successful POST clears it, so finalizing again re-evaluates.
   */
  fun finalizeUpload(token: String): Map<String, Any?> {
    val u = uploads[token] ?: return mapOf("ok" to false, "error" to "Unknown upload")
    if (u.cancelled.get()) {
      return mapOf("ok" to false, "error" to "cancelled", "received" to u.received.get())
    }
    if (u.error != null) {
      return mapOf("ok" to false, "error" to u.error, "received" to u.received.get())
    }
    val out = File(u.path)
    val onDisk = out.length()
    // A known size preallocates the file to it, so only the counted bytes tell what arrived. With
    // an unknown size, got is the larger of the counted bytes and the file length.
    val got = if (u.expectedSize > 0) u.received.get() else maxOf(u.received.get(), onDisk)
    if (u.expectedSize > 0 && got < u.expectedSize) {
      u.error = "Upload incomplete ($got/${u.expectedSize})"
      return mapOf("ok" to false, "error" to u.error, "received" to got)
    }
    // Written back so uploadStatus reports the same count that finalize accepted.
    u.received.set(got)
    u.done = true
    return mapOf("ok" to true, "received" to got, "merged" to false)
  }

  /**
   * The flag stops running copy loops at their next chunk boundary; the target file is deleted and
   * the token removed, so later POSTs get 404 and finalize reports "Unknown upload".
   */
  fun cancelUpload(token: String): Boolean {
    val u = uploads[token] ?: return false
    u.cancelled.set(true)
    u.error = "cancelled"
    try {
      File(u.path).delete()
    } catch (_: Exception) {
    }
    uploads.remove(token)
    return true
  }

  /**
   * Drops the token without touching the file on disk, unlike cancelUpload.
   */
  fun clearUpload(token: String) {
    uploads.remove(token)
  }

  fun clearFiles() {
    entries.clear()
  }

  // --- socket plumbing ---

  private fun acceptLoop(ss: ServerSocket) {
    // An accept error while still running is skipped and the loop keeps accepting; it exits only
    // once stop has cleared the flag or the socket is closed.
    while (running.get() && !ss.isClosed) {
      try {
        val client = ss.accept()
        executor.execute { handleClient(client) }
      } catch (_: Exception) {
        if (!running.get() || ss.isClosed) break
      }
    }
  }

  private fun handleClient(socket: Socket) {
    try {
      tuneClientSocket(socket)
      // The same buffered stream is passed on to handleUpload, because bytes of the body read
      // ahead into this buffer would otherwise be lost.
      val input = BufferedInputStream(socket.getInputStream(), IO_BUF)
      val headerBuf = ByteArray(HEADER_LIMIT)
      var headerLen = 0
      var headerComplete = false
      // Read until \r\n\r\n
      while (headerLen < headerBuf.size) {
        val b = input.read()
        if (b < 0) return
        headerBuf[headerLen++] = b.toByte()
        if (headerLen >= 4 &&
          headerBuf[headerLen - 4] == '\r'.code.toByte() &&
          headerBuf[headerLen - 3] == '\n'.code.toByte() &&
          headerBuf[headerLen - 2] == '\r'.code.toByte() &&
          headerBuf[headerLen - 1] == '\n'.code.toByte()
        ) {
          headerComplete = true
          break
        }
      }
      if (!headerComplete) {
        writeSimple(socket, 400, "Bad Request")
        return
      }
      val headerText = String(headerBuf, 0, headerLen, StandardCharsets.US_ASCII)
      // Split on single spaces: "GET /d/abc HTTP/1.1" gives method GET and target /d/abc.
      val requestLine = headerText.lines().firstOrNull().orEmpty().split(' ')
      if (requestLine.size < 2) {
        writeSimple(socket, 400, "Bad Request")
        return
      }
      val method = requestLine[0].uppercase()
      val pathQuery = requestLine[1]
      val path = pathQuery.substringBefore('?')
      val query = pathQuery.substringAfter('?', "")

      // Preflight is answered for any path.
      if (method == "OPTIONS") {
        writeCorsPreflight(socket)
        return
      }

      if (method == "POST" && (path.startsWith("/u/") || path.startsWith("/upload/"))) {
        // "/upload/abc/x" gives "abc": extra path segments after the token are ignored.
        val token = path.removePrefix("/u/").removePrefix("/upload/").substringBefore('/')
        if (token.isBlank() || token.contains('/')) {
          writeSimple(socket, 404, "Not Found")
          return
        }
        handleUpload(socket, input, headerText, token, query)
        return
      }

      // Any method other than GET, POST and OPTIONS, including HEAD, gets 405.
      if (method != "GET") {
        writeSimple(socket, 405, "Method Not Allowed")
        return
      }

      // "/d/abc" and "/file/abc" both give "abc"; a path without either prefix keeps its leading
      // slash and fails the check below with 404.
      val token = path.removePrefix("/d/").removePrefix("/file/")
      if (token.isBlank() || token.contains('/')) {
        writeSimple(socket, 404, "Not Found")
        return
      }
      val entry = entries[token]
      if (entry == null) {
        writeSimple(socket, 404, "Not Found")
        return
      }
      // The range is checked against the registered size, so an entry registered with size 0 never
      // gets a partial response.
      serveFile(socket, entry, parseRange(headerText, entry.size))
    } catch (_: Exception) {
      // client disconnected / pipe closed
    } finally {
      try {
        // Every connection is closed after its single request, matching the Connection: close
        // header each reply sends.
        socket.close()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Requires Content-Length, read with a case-insensitive per-line match, and takes the write
   * position from an offset query parameter, 0 when absent.
   */
  private fun handleUpload(
    socket: Socket,
    input: InputStream,
    headerText: String,
    token: String,
    query: String,
  ) {
    val u = uploads[token] ?: run {
      writeSimple(socket, 404, "Unknown upload")
      return
    }
    val contentLength =
      Regex("(?im)^content-length:\\s*(\\d+)").find(headerText)?.groupValues?.getOrNull(1)?.toLongOrNull()
        ?: -1L
    if (contentLength < 0) {
      writeSimple(socket, 411, "Length Required")
      return
    }
    val startOffset =
      Regex("(?:^|&)offset=(\\d+)").find(query)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L
    if (startOffset < 0) {
      writeSimple(socket, 400, "Bad offset")
      return
    }
    // With expectedSize 1000, offset 800 and length 300 the chunk would end at 1100, so it is
    // refused.
    if (u.expectedSize > 0 && startOffset + contentLength > u.expectedSize) {
      writeSimple(socket, 400, "Range exceeds file size")
      return
    }
    val out = File(u.path)
    var error: Exception? = null
    var counted = 0L
    try {
      out.parentFile?.mkdirs()
      when {
        // A whole file sent at offset 0 (or any offset-0 body when the size is unknown) is written
        // through a truncating stream, which replaces whatever the file held before.
        startOffset == 0L && (u.expectedSize <= 0 || contentLength == u.expectedSize) -> {
          FileOutputStream(out).use { fos ->
            val wr = BufferedOutputStream(fos, IO_BUF)
            try {
              copyPlainDoubleBuffered(input, wr, contentLength, u.cancelled) { n ->
                counted += n
                u.received.addAndGet(n)
              }
              wr.flush()
            } finally {
              try {
                wr.close()
              } catch (_: Exception) {}
            }
          }
          // Reached when cancellation lands after the last chunk was written; a cancel seen
          // mid-copy throws instead and takes the 500 path below.
          if (u.cancelled.get()) {
            writeSimple(socket, 499, "Cancelled")
            return
          }
          u.done = true
        }
        else -> {
          // Positional writes into the existing file, so chunks can arrive in any order and over
          // separate requests.
          RandomAccessFile(out, "rw").use { raf ->
            copyUploadAtPosition(input, raf.channel, startOffset, contentLength, u.cancelled) { n ->
              counted += n
              u.received.addAndGet(n)
            }
          }
          if (u.cancelled.get()) {
            writeSimple(socket, 499, "Cancelled")
            return
          }
          // Compares the summed chunk lengths, not distinct ranges, against the expected size.
          if (u.expectedSize > 0 && u.received.get() >= u.expectedSize) {
            u.done = true
          }
        }
      }
    } catch (e: Exception) {
      error = e
    }

    if (error != null) {
      // A failed request's bytes are not counted, so resending them does not count them twice.
      u.received.addAndGet(-counted)
      // Keeps the first recorded error; later failures do not replace it, a later success clears it.
      if (u.error == null) u.error = error.message ?: "Upload failed"
      writeSimple(socket, 500, u.error ?: "Upload failed")
      return
    }
    u.error = null

    // received is the total over all requests, written this request's length: a second 4 MiB chunk
    // gives received 8388608, offset 4194304, written 4194304.
    val body =
      "{\"ok\":true,\"received\":${u.received.get()},\"offset\":$startOffset,\"written\":$contentLength}"
        .toByteArray(StandardCharsets.UTF_8)
    val sb = StringBuilder()
    sb.append("HTTP/1.1 200 OK\r\n")
    sb.append("Content-Type: application/json; charset=utf-8\r\n")
    sb.append("Content-Length: ").append(body.size).append("\r\n")
    sb.append("Cache-Control: no-store\r\n")
    sb.append("Access-Control-Allow-Origin: *\r\n")
    sb.append("Connection: close\r\n")
    sb.append("\r\n")
    val socketOut = socket.getOutputStream()
    socketOut.write(sb.toString().toByteArray(StandardCharsets.US_ASCII))
    socketOut.write(body)
    socketOut.flush()
  }

  /**
   * Both ends are inclusive.
   */
  private data class ByteRange(val start: Long, val end: Long)

  /**
   * Uses only the first Range header and its first bytes=start-end spec. "bytes=100-" on a
   * 1000-byte file gives 100..999 and "bytes=900-2000" is clamped to 900..999; a suffix form like
   * "bytes=-500", a start at or past the size, or an unknown size all return null, and the whole
   * file is sent.
   */
  private fun parseRange(headerText: String, totalSize: Long): ByteRange? {
    if (totalSize <= 0) return null
    val rangeLine = headerText.lines().firstOrNull { it.startsWith("Range:", ignoreCase = true) } ?: return null
    val spec = rangeLine.substringAfter(':').trim()
    val m = Regex("bytes=(\\d+)-(\\d*)").find(spec) ?: return null
    val start = m.groupValues[1].toLongOrNull() ?: return null
    val endStr = m.groupValues[2]
    val end = if (endStr.isEmpty()) totalSize - 1 else endStr.toLongOrNull() ?: return null
    if (start < 0 || start >= totalSize || end < start) return null
    return ByteRange(start, minOf(end, totalSize - 1))
  }

  /**
   * Reads into one buffer while a diskExecutor thread writes the other; awaitWrite runs before
   * each new submit, so at most one write is in flight and writes keep their order. serveFile also
   * uses this with the socket as out. onChunk reports bytes once their write is submitted, so a
   * failing final write surfaces from the last awaitWrite after they were counted.
   */
  private fun copyPlainDoubleBuffered(
    input: InputStream,
    out: OutputStream,
    contentLen: Long,
    cancelled: AtomicBoolean? = null,
    onChunk: (Long) -> Unit,
  ) {
    val bufs = arrayOf(ByteArray(UPLOAD_PART_BUF), ByteArray(UPLOAD_PART_BUF))
    var which = 0
    var remaining = contentLen
    var pending: Future<*>? = null
    var writeError: Exception? = null

    // writeError is read only after pending.get(), whose completion makes the writer thread's
    // assignment visible here.
    fun awaitWrite() {
      pending?.get()
      pending = null
      writeError?.let { throw it }
    }

    while (remaining > 0) {
      if (cancelled?.get() == true) {
        awaitWrite()
        throw InterruptedException("cancelled")
      }
      // A 10 MiB body is read as 4, 4 and 2 MiB.
      val want = minOf(bufs[which].size.toLong(), remaining).toInt()
      // A failed read also lets the in-flight write finish before the caller closes the output.
      val n = try {
        readFullyOrEof(input, bufs[which], 0, want)
      } catch (e: Exception) {
        awaitWrite()
        throw e
      }
      // End of stream before contentLen bytes arrived.
      if (n <= 0) {
        awaitWrite()
        throw IllegalStateException("Connection closed early")
      }
      awaitWrite()
      val buf = bufs[which]
      // buf and n are captured per chunk, because which flips to the other buffer before this
      // write runs.
      pending = diskExecutor.submit {
        try {
          if (cancelled?.get() == true) throw InterruptedException("cancelled")
          out.write(buf, 0, n)
        } catch (e: Exception) {
          writeError = e
        }
      }
      which = 1 - which
      remaining -= n
      onChunk(n.toLong())
    }
    awaitWrite()
  }

  /**
   * Same double-buffered scheme as copyPlainDoubleBuffered, but each chunk goes to an absolute
   * file position starting at startOffset.
   */
  private fun copyUploadAtPosition(
    input: InputStream,
    channel: FileChannel,
    startOffset: Long,
    contentLen: Long,
    cancelled: AtomicBoolean,
    onChunk: (Long) -> Unit,
  ) {
    val bufs = arrayOf(ByteArray(UPLOAD_PART_BUF), ByteArray(UPLOAD_PART_BUF))
    var which = 0
    var position = startOffset
    var remaining = contentLen
    var pending: Future<*>? = null
    var writeError: Exception? = null

    fun awaitWrite() {
      pending?.get()
      pending = null
      writeError?.let { throw it }
    }

    while (remaining > 0) {
      if (cancelled.get()) {
        awaitWrite()
        throw InterruptedException("cancelled")
      }
      val want = minOf(bufs[which].size.toLong(), remaining).toInt()
      // A failed read also lets the in-flight write finish before the caller closes the output.
      val n = try {
        readFullyOrEof(input, bufs[which], 0, want)
      } catch (e: Exception) {
        awaitWrite()
        throw e
      }
      if (n <= 0) {
        awaitWrite()
        throw IllegalStateException("Connection closed early")
      }
      awaitWrite()
      val buf = bufs[which]
      // Captured so the queued write keeps this chunk's position while position moves on.
      val writePos = position
      pending = diskExecutor.submit {
        try {
          if (cancelled.get()) throw InterruptedException("cancelled")
          val bb = ByteBuffer.wrap(buf, 0, n)
          var off = 0
          while (off < n) {
            // Positional writes leave the channel's own position alone; the loop repeats because
            // one call may write only part of the buffer.
            val wrote = channel.write(bb, writePos + off)
            if (wrote <= 0) throw IllegalStateException("short write")
            off += wrote
          }
        } catch (e: Exception) {
          writeError = e
        }
      }
      which = 1 - which
      position += n
      remaining -= n
      onChunk(n.toLong())
    }
    awaitWrite()
  }

  /**
   * Loops because one read may return fewer bytes than asked. Returns -1 only when the stream ends
   * before any byte; a 4 MiB request on a stream ending after 1 MiB returns 1 MiB, and the next
   * call returns -1.
   */
  private fun readFullyOrEof(input: InputStream, buf: ByteArray, off: Int, len: Int): Int {
    var total = 0
    while (total < len) {
      val n = input.read(buf, off + total, len - total)
      if (n < 0) return if (total == 0) -1 else total
      total += n
    }
    return total
  }

  /**
   * A registered size above 0 wins. Otherwise it is measured from a content URI's asset
   * descriptor, or from the file's length; -1 on failure or missing context, which serveFile
   * answers with 500. A missing plain file measures 0, and it is openInput that then fails.
   */
  private fun resolveSize(ctx: Context?, entry: FileEntry): Long {
    if (entry.size > 0) return entry.size
    return try {
      when {
        entry.uriOrPath.startsWith("content://") -> {
          val app = ctx ?: return -1
          val afd = app.contentResolver.openAssetFileDescriptor(Uri.parse(entry.uriOrPath), "r")
            ?: return -1
          afd.use { it.length }
        }
        entry.uriOrPath.startsWith("file://") -> {
          val path = Uri.parse(entry.uriOrPath).path ?: return -1
          File(path).length()
        }
        else -> File(entry.uriOrPath).length()
      }
    } catch (_: Exception) {
      -1L
    }
  }

  private fun openInput(ctx: Context?, uriOrPath: String): InputStream? {
    return try {
      when {
        uriOrPath.startsWith("content://") -> {
          val app = ctx ?: return null
          val uri = Uri.parse(uriOrPath)
          val raw = app.contentResolver.openInputStream(uri) ?: return null
          BufferedInputStream(raw, IO_BUF)
        }
        uriOrPath.startsWith("file://") -> {
          val path = Uri.parse(uriOrPath).path ?: return null
          BufferedInputStream(FileInputStream(File(path)), IO_BUF)
        }
        else -> BufferedInputStream(FileInputStream(File(uriOrPath)), IO_BUF)
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun serveFile(socket: Socket, entry: FileEntry, range: ByteRange?) {
    val ctx = appContext
    val totalSize = resolveSize(ctx, entry)
    val statMode = when {
      totalSize < 0 -> -1
      totalSize == 0L -> 0
      else -> 1
    }
    // Size -1 means unknown or unreadable; size 0 goes on to send headers with an empty body.
    if (statMode < 0) {
      writeSimple(socket, 500, "Could not open file")
      return
    }

    // Without a range the whole file is sent: start 0, end totalSize - 1.
    val start = range?.start ?: 0L
    val end = range?.end ?: (totalSize - 1)
    // The range 900..999 of a 1000-byte file gives 100 bytes and Content-Range bytes 900-999/1000.
    val contentLength = if (statMode == 0) 0L else (end - start + 1)
    val isPartial = range != null

    val input = openInput(ctx, entry.uriOrPath)
    if (input == null) {
      writeSimple(socket, 500, "Could not open file")
      return
    }

    // Quotes and line breaks are dropped so the name cannot end the quoted value or the header
    // line; the percent-encoded filename* form carries non-ASCII names, with '+' turned into %20
    // because that form does not decode '+' as a space.
    val safeName = entry.name.replace("\"", "").replace("\r", "").replace("\n", "")
    val encodedName = URLEncoder.encode(safeName, "UTF-8").replace("+", "%20")

    val sb = StringBuilder()
    sb.append(if (isPartial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
    sb.append("Content-Type: ").append(entry.mime).append("\r\n")
    sb.append("Accept-Ranges: bytes\r\n")
    sb.append("Content-Length: ").append(contentLength).append("\r\n")
    sb.append("Content-Disposition: attachment; filename=\"")
      .append(safeName)
      .append("\"; filename*=UTF-8''")
      .append(encodedName)
      .append("\r\n")
    sb.append("Cache-Control: no-store\r\n")
    sb.append("Connection: close\r\n")
    sb.append("Access-Control-Allow-Origin: *\r\n")
    if (isPartial && statMode > 0) {
      sb.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(totalSize).append("\r\n")
    }
    sb.append("\r\n")

    val rawOut = socket.getOutputStream()
    val out = BufferedOutputStream(rawOut, IO_BUF)
    try {
      out.write(sb.toString().toByteArray(StandardCharsets.US_ASCII))
      out.flush()
      // Headers are already sent, so if the stream ends before start is reached, the body is
      // simply left out.
      if (contentLength > 0 && skipFully(input, start)) {
        copyPlainDoubleBuffered(input, out, contentLength) { }
        out.flush()
      }
    } finally {
      try {
        input.close()
      } catch (_: Exception) {
      }
      try {
        out.close()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * skip may return 0 without the stream having ended, so the fallback reads and discards bytes
   * instead; a read that returns nothing means the stream ended and false is returned.
   */
  private fun skipFully(input: InputStream, bytes: Long): Boolean {
    var remaining = bytes
    while (remaining > 0) {
      val skipped = input.skip(remaining)
      if (skipped > 0) {
        remaining -= skipped
        continue
      }
      // Fallback: read-skip
      val buf = ByteArray(minOf(IO_BUF.toLong(), remaining).toInt())
      val r = input.read(buf)
      if (r <= 0) return false
      remaining -= r
    }
    return true
  }

  private fun toFilesystemPath(uriOrPath: String): String? {
    return try {
      when {
        uriOrPath.startsWith("file://") -> Uri.parse(uriOrPath).path
        uriOrPath.startsWith("content://") -> null
        else -> uriOrPath
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Write threads, so the next chunk is read while the previous one is being written.
   */
  private val diskExecutor = Executors.newCachedThreadPool { r: Runnable ->
    Thread(r, "FileFly-HttpBulk-Disk").apply {
      isDaemon = true
      priority = Thread.MAX_PRIORITY
    }
  }

  /** 4 MiB chunks per side of the double buffer. */
  private const val UPLOAD_PART_BUF = 1 shl 22

  /**
   * Each option is set in its own try, so one the platform rejects does not skip the rest. The
   * performance preferences rank bandwidth above latency and connection time.
   */
  private fun tuneClientSocket(socket: Socket) {
    try {
      socket.tcpNoDelay = true
    } catch (_: Exception) {}
    try {
      socket.sendBufferSize = SOCK_BUF
      socket.receiveBufferSize = SOCK_BUF
    } catch (_: Exception) {}
    try {
      socket.keepAlive = true
    } catch (_: Exception) {}
    try {
      socket.setPerformancePreferences(0, 1, 2)
    } catch (_: Exception) {}
    // A zero timeout means reads wait indefinitely, so a silent peer holds its thread until the
    // socket closes.
    socket.soTimeout = 0
  }

  /**
   * Allows any origin, the three handled methods and the listed request headers, and lets clients
   * cache the answer for 86400 seconds.
   */
  private fun writeCorsPreflight(socket: Socket) {
    val body = "HTTP/1.1 204 No Content\r\n" +
      "Access-Control-Allow-Origin: *\r\n" +
      "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
      "Access-Control-Allow-Headers: Content-Type, Content-Length, Connection\r\n" +
      "Access-Control-Max-Age: 86400\r\n" +
      "Content-Length: 0\r\n" +
      "Connection: close\r\n\r\n"
    try {
      val out = socket.getOutputStream()
      out.write(body.toByteArray(StandardCharsets.US_ASCII))
      out.flush()
    } catch (_: Exception) {
    }
  }

  /**
   * The text is both the reason phrase and the body, so an exception message becomes the status
   * line; in the header it is encoded as US-ASCII, where characters outside ASCII become '?'.
   */
  private fun writeSimple(socket: Socket, code: Int, text: String) {
    val body = text.toByteArray(StandardCharsets.UTF_8)
    val sb = StringBuilder()
    sb.append("HTTP/1.1 ").append(code).append(' ').append(text).append("\r\n")
    sb.append("Content-Type: text/plain; charset=utf-8\r\n")
    sb.append("Content-Length: ").append(body.size).append("\r\n")
    sb.append("Access-Control-Allow-Origin: *\r\n")
    sb.append("Connection: close\r\n\r\n")
    try {
      val out = socket.getOutputStream()
      out.write(sb.toString().toByteArray(StandardCharsets.US_ASCII))
      out.write(body)
      out.flush()
    } catch (_: Exception) {
    }
  }
}
