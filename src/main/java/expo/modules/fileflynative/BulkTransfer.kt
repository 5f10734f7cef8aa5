/*
 * Streams a list of files over one TCP connection as a single aggregate byte stream: the receiver
 * listens on an ephemeral port and the sender connects to it. startSend and startReceive each
 * cancel any earlier session with the same id, register a new Session, and run the transfer on a
 * pooled thread, while cancel, hold and resume flip that session's flags from other threads. Plain
 * data is copied with a double buffer that overlaps reading with writes on a second pool.
 * Encrypted data goes in length-prefixed frames of at most one CRYPTO_CHUNK, each sealed under a
 * nonce taken from a counter. A resume offset into the aggregate stream lets both sides skip whole
 * files, skip or append within the partial file, and advance the nonce counter by the same frame
 * count.
 */
package expo.modules.fileflynative

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max

/**
 * Native bulk TCP sender/receiver.
 *
 * Sender reads from content:// URIs, file: URIs or plain paths. Receiver
 * writes into content:// URIs (via ContentResolver), file: URIs or plain paths.
 * Optional encryption uses per-frame ChaCha20-Poly1305 with a per-frame
 * counter nonce (API 28+).
 */
object BulkTransfer {
    /**
     * Each call of startSend or startReceive runs one task here, and the cached pool grows a
     * thread for every concurrent session; daemon threads do not keep the process's JVM alive on
     * their own.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "FileFly-Bulk").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
    }

    // Worker pool for the writes of the double-buffered plain path.
    private val diskExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "FileFly-Bulk-Disk").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
    }

    /**
     * Active sessions by id. Workers remove their entry with the two-argument remove, so a worker
     * that finishes after its id was reused by a newer session leaves the newer entry in place.
     */
    private val sessions = ConcurrentHashMap<String, Session>()

    /**
     * Raises the Linux scheduling priority of the current thread, separate from the Java priority
     * set on the pool threads; if it fails the transfer simply runs at normal priority.
     */
    private fun boostThread() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
        } catch (_: Exception) {}
    }

    /**
     * Plaintext size of one encrypted frame (1 MiB); the sender seals at most this much per frame,
     * and frameCountForBytes rounds each file up to whole chunks of this size.
     */
    private const val CRYPTO_CHUNK = 1024 * 1024
    // Socket buffers: high on capable devices, trimmed on low-RAM devices.
    private const val SOCK_BUF_HIGH = 16 * 1024 * 1024
    private const val SOCK_BUF_LOW = 8 * 1024 * 1024
    // App-side IO buffer between socket and disk/cipher.
    private const val IO_BUF_HIGH = 4 * 1024 * 1024
    private const val IO_BUF_LOW = 2 * 1024 * 1024
    /**
     * Written in place of a frame length to tell an encrypted receiver that the sender cancelled;
     * valid frame lengths are positive, so it cannot be mistaken for one.
     */
    private const val DATA_CANCEL_LEN = -2

    private fun sockBufFor(context: Context): Int =
        if (isLowRam(context)) SOCK_BUF_LOW else SOCK_BUF_HIGH

    private fun ioBufFor(context: Context): Int =
        if (isLowRam(context)) IO_BUF_LOW else IO_BUF_HIGH

    /**
     * A device counts as low-RAM if the system flags it so or it reports under 3 GiB of total
     * memory; a totalMem of 0 is not taken as low, and any exception falls back to the high buffer
     * sizes.
     */
    private fun isLowRam(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (am.isLowRamDevice) return true
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            mi.totalMem > 0 && mi.totalMem < 3L * 1024 * 1024 * 1024
        } catch (_: Exception) {
            false
        }
    }

    /**
     * State shared between a worker thread and the control methods. The copy loops poll cancelled
     * and held at each chunk or frame, and transferred holds the aggregate byte count, resume
     * offset included.
     */
    internal class Session(
        val id: String,
        val encrypted: Boolean,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
        val held: AtomicBoolean = AtomicBoolean(false),
        val transferred: AtomicLong = AtomicLong(0),
    ) {
        /**
         * Written by the worker and read by cancel on another thread, so volatile makes the
         * current socket visible for closing.
         */
        @Volatile
        var socket: Socket? = null

        @Volatile
        var server: ServerSocket? = null

        /**
         * Set only on the sending side, so cancel can write the DATA_CANCEL_LEN marker into an
         * encrypted stream.
         */
        @Volatile
        var dataOut: DataOutputStream? = null
    }

    /**
     * size is the byte count this file takes in the aggregate stream; the list order is the stream
     * order and must match on both sides for resume offsets and nonce counters to agree.
     */
    data class FileSpec(val uriOrPath: String, val size: Long)

    /**
     * Binds the listener and returns its port at once, before any peer connects; accepting and
     * receiving then happen on the executor. Once the session is cancelled, neither onComplete nor
     * onError is called.
     */
    fun startReceive(
        context: Context,
        sessionId: String,
        files: List<FileSpec>,
        resumeOffset: Long,
        sessionKey: ByteArray?,
        onProgress: (Long) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit,
    ): Int {
        /**
         * A key selects the encrypted framing; it is checked on the caller's thread, so a bad key
         * throws before any socket is opened.
         */
        if (sessionKey != null) {
            requireApi28()
            require(sessionKey.size == 32) { "sessionKey must be 32 bytes" }
        }
        /**
         * Ends any transfer already registered under this id before the new session takes its
         * place.
         */
        cancel(sessionId)
        val session = Session(sessionId, encrypted = sessionKey != null)
        sessions[sessionId] = session
        /**
         * Negative sizes count as zero in the progress total, although receiveFiles rejects such a
         * file when it reaches it.
         */
        val total = files.sumOf { max(0L, it.size) }
        val ioBuf = ioBufFor(context)
        val sockBuf = sockBufFor(context)

        /**
         * Port 0 lets the system choose a free port; the receive buffer is set before bind so that
         * sockets accepted from this listener start with it.
         */
        val server = ServerSocket().apply {
            reuseAddress = true
            receiveBufferSize = sockBuf
            bind(InetSocketAddress(0))
        }
        session.server = server
        val port = server.localPort

        executor.execute {
            try {
                boostThread()
                try {
                    // Waits up to 60 seconds for the sender; a timeout arrives as a
                    // SocketTimeoutException and is reported through onError.
                    server.soTimeout = 60_000
                    val sock = server.accept()
                    session.socket = sock
                    try {
                        // Only one connection is accepted, so the listener is closed as soon as
                        // the peer is in.
                        server.close()
                    } catch (_: Exception) {}
                    receiveFiles(
                        sock,
                        session,
                        sockBuf,
                        ioBuf,
                        sessionKey,
                        resumeOffset,
                        files,
                        context,
                        onComplete,
                        sessionId,
                        onProgress,
                        total,
                    )
                } catch (e: InterruptedException) {
                    // cancelled
                } catch (e: Exception) {
                    // After cancel, errors come from the socket that cancel closed and are
                    // expected, so they are not reported.
                    if (!session.cancelled.get()) onError(e.message ?: "Native receive failed")
                } finally {
                    try {
                        session.socket?.close()
                    } catch (_: Exception) {}
                    try {
                        session.server?.close()
                    } catch (_: Exception) {}
                }
            } finally {
                // Removes the map entry only if it still holds this session and not a newer one
                // with the same id.
                sessions.remove(sessionId, session)
            }
        }
        return port
    }

    private fun receiveFiles(
        sock: Socket,
        session: Session,
        sockBuf: Int,
        ioBuf: Int,
        sessionKey: ByteArray?,
        resumeOffset: Long,
        files: List<FileSpec>,
        context: Context,
        onComplete: () -> Unit,
        sessionId: String,
        onProgress: (Long) -> Unit,
        total: Long,
    ) {
        // The listener is already closed, so clearing it leaves cancel with only the data socket
        // to close.
        session.server = null
        tuneSocket(sock, sockBuf)
        val input = DataInputStream(BufferedInputStream(sock.inputStream, ioBuf))
        val aead = sessionKey?.let { AeadStream(it) }
        // A one-element array so the onByte lambda in the plain path can update it; starting at
        // resumeOffset keeps all progress values aggregate.
        val done = LongArray(1) { resumeOffset }
        session.transferred.set(done[0])
        var progressLastBytes = done[0]
        var progressLastTime = System.currentTimeMillis()
        // Every frame consumes one nonce, so skipping the frames already exchanged keeps this
        // counter in step with the sender's, which runs the same computation.
        if (aead != null && resumeOffset > 0) {
            aead.skipFrames(AeadStream.frameCountForBytes(files, resumeOffset))
        }

        // file start offset in the aggregate stream
        var start = 0L
        for (file in files) {
            if (session.cancelled.get()) throw InterruptedException("cancelled")
            val fileBytes = file.size
            if (fileBytes < 0) throw IllegalStateException("Invalid file size")
            val end = start + fileBytes
            // Files that end at or before the resume offset are skipped. Example: sizes 10 and 20
            // with resumeOffset 15 skip the first file (end 10) and open the second in append mode
            // with fileSkip 5 and 15 bytes to write.
            if (end <= resumeOffset) {
                start = end
                continue
            }
            val fileSkip = if (resumeOffset > start) resumeOffset - start else 0L
            // Append mode assumes the existing output already holds exactly fileSkip bytes of this
            // file.
            val out = openOutput(context, file.uriOrPath, append = fileSkip > 0, ioBuf)
            try {
                var write = fileBytes - fileSkip
                if (aead != null) {
                    // largest accepted sealed frame: one chunk plus room for the auth tag
                    val maxFrame = CRYPTO_CHUNK + 64
                    val recvSealed = ByteArray(maxFrame)
                    while (write > 0) {
                        waitIfHeld(session)
                        if (session.cancelled.get()) throw InterruptedException("cancelled")
                        // A frame is an int length followed by that many sealed bytes; the length
                        // is checked before reading so a bad value cannot start an oversized read.
                        val sealedLen = input.readInt()
                        if (sealedLen == DATA_CANCEL_LEN) throw InterruptedException("cancelled")
                        if (sealedLen <= 0 || sealedLen > maxFrame) {
                            throw IllegalStateException("Invalid encrypted frame length: $sealedLen")
                        }
                        val sealed = if (sealedLen <= recvSealed.size) recvSealed else ByteArray(sealedLen)
                        input.readFully(sealed, 0, sealedLen)
                        // open throws if the authentication tag does not verify, which ends the
                        // transfer through onError.
                        val plain = aead.open(sealed, 0, sealedLen)
                        out.write(plain)
                        val n = plain.size.toLong()
                        write -= n
                        // Progress counts plaintext bytes, so both sides report the same numbers.
                        done[0] += n
                        session.transferred.set(done[0])
                        // The throttling state is carried forward through the pair returned by
                        // emitReceiveProgress.
                        emitReceiveProgress(done, progressLastBytes, progressLastTime, onProgress, context, sessionId, total).apply {
                            progressLastBytes = first
                            progressLastTime = second
                        }
                    }
                } else {
                    // Returns the aggregate count after this file; onByte also updates done as
                    // each chunk is read, so progress moves during the copy.
                    done[0] = copyPlainDoubleBuffered(
                        session = session,
                        input = input,
                        out = out,
                        remaining = write,
                        totalDone = done[0],
                        ioBuf = ioBuf,
                        onByte = { transferred ->
                            session.transferred.set(transferred)
                            done[0] = transferred
                            val (lb, lt) = emitReceiveProgress(done, progressLastBytes, progressLastTime, onProgress, context, sessionId, total)
                            progressLastBytes = lb
                            progressLastTime = lt
                        },
                    )
                }
                // Flushing before the close in finally pushes the buffered tail to the
                // destination; close still runs when the copy fails.
                out.flush()
            } finally {
                try {
                    out.close()
                } catch (_: Exception) {}
            }
            start = end
        }
        // Forces a last report so the final bytes show even when below both thresholds.
        emitReceiveProgress(done, progressLastBytes, progressLastTime, onProgress, context, sessionId, total, force = true)
        if (!session.cancelled.get()) {
            onComplete()
        }
    }

    /**
     * Reports only when forced, when PROGRESS_EVERY_BYTES have arrived since the last report, or
     * when PROGRESS_EVERY_MS have passed at a call; it returns the new last bytes and time, or the
     * old ones unchanged. Example: last report at 8 MiB, now 10 MiB after 300 ms gives no report;
     * at 12 MiB it reports and returns 12 MiB with the current time.
     */
    private fun emitReceiveProgress(
        done: LongArray,
        lastBytes: Long,
        lastTime: Long,
        onProgress: (Long) -> Unit,
        context: Context,
        sessionId: String,
        total: Long,
        force: Boolean = false,
    ): Pair<Long, Long> {
        var lb = lastBytes
        var lt = lastTime
        val bytesDelta = done[0] - lb
        val now = System.currentTimeMillis()
        if (force || bytesDelta >= PROGRESS_EVERY_BYTES || now - lt >= PROGRESS_EVERY_MS) {
            lb = done[0]
            lt = now
            onProgress(done[0])
            TransferForegroundService.onNativeProgress(context, sessionId, done[0], total)
        }
        return Pair(lb, lt)
    }

    /**
     * InputStream.skip may skip fewer bytes or none, so when it returns zero or less the method
     * reads and discards up to ioBuf bytes instead; if the stream ends before the count is reached
     * it throws.
     */
    private fun skipFully(input: InputStream, bytes: Long, ioBuf: Int) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
                continue
            }
            val buf = ByteArray(minOf(ioBuf.toLong(), remaining).toInt())
            val n = input.read(buf)
            if (n < 0) break
            remaining -= n
        }
        if (remaining > 0) throw IllegalStateException("Cannot skip to resume offset")
    }

    /**
     * Connects to the receiver's port and streams the files on the executor, returning at once.
     * Its framing, resume and frame-skip steps mirror receiveFiles and must stay in step with
     * them.
     */
    fun startSend(
        context: Context,
        sessionId: String,
        host: String,
        port: Int,
        files: List<FileSpec>,
        resumeOffset: Long,
        sessionKey: ByteArray?,
        onProgress: (Long) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (sessionKey != null) {
            requireApi28()
            require(sessionKey.size == 32) { "sessionKey must be 32 bytes" }
        }
        cancel(sessionId)
        val session = Session(sessionId, encrypted = sessionKey != null)
        sessions[sessionId] = session
        val total = files.sumOf { max(0L, it.size) }
        val ioBuf = ioBufFor(context)
        val sockBuf = sockBufFor(context)

        executor.execute {
            try {
                boostThread()
                try {
                // The socket is stored before connecting so a cancel can close it and abort a
                // connect still in progress.
                val sock = Socket()
                session.socket = sock
                tuneSocket(sock, sockBuf)
                // Connecting gives up after 12 seconds; reads and writes afterwards have no
                // timeout.
                sock.connect(InetSocketAddress(host, port), 12_000)
                sock.soTimeout = 0
                val rawOut = sock.outputStream
                val output = DataOutputStream(BufferedOutputStream(rawOut, ioBuf))
                // Published so cancel can write the cancel marker into this stream.
                session.dataOut = output
                val aead = sessionKey?.let { AeadStream(it) }
                val done = LongArray(1) { resumeOffset }
                session.transferred.set(done[0])
                var progressLastBytes = done[0]
                var progressLastTime = System.currentTimeMillis()
                if (aead != null && resumeOffset > 0) {
                    aead.skipFrames(AeadStream.frameCountForBytes(files, resumeOffset))
                }

                // file start offset in the aggregate stream
                var start = 0L
                for (file in files) {
                    if (session.cancelled.get()) throw InterruptedException("cancelled")
                    val fileBytes = file.size
                    val end = start + fileBytes
                    if (end <= resumeOffset) {
                        start = end
                        continue
                    }
                    // The receiver appends to its partial file, while the sender re-opens the
                    // source from its start and discards fileSkip bytes.
                    val fileSkip = if (resumeOffset > start) resumeOffset - start else 0L
                    val source = openInput(context, file.uriOrPath, ioBuf)
                    try {
                        skipFully(source.stream, fileSkip, ioBuf)
                        var remaining = fileBytes - fileSkip
                        if (aead == null) {
                            done[0] = copyPlainDoubleBuffered(
                                session = session,
                                input = source.stream,
                                out = output,
                                remaining = remaining,
                                totalDone = done[0],
                                ioBuf = ioBuf,
                                onByte = { transferred ->
                                    session.transferred.set(transferred)
                                    done[0] = transferred
                                    val (lb, lt) = emitSendProgress(
                                        done, progressLastBytes, progressLastTime, onProgress, context, sessionId, total,
                                    )
                                    progressLastBytes = lb
                                    progressLastTime = lt
                                },
                            )
                        } else {
                            // Reading full chunks means every frame but the last of each file
                            // carries exactly CRYPTO_CHUNK bytes, which is what frameCountForBytes
                            // assumes when counting frames to skip.
                            val buf = ByteArray(CRYPTO_CHUNK)
                            while (remaining > 0) {
                                waitIfHeld(session)
                                if (session.cancelled.get()) throw InterruptedException("cancelled")
                                val want = minOf(CRYPTO_CHUNK.toLong(), remaining).toInt()
                                val n = readFullyOrEof(source.stream, buf, 0, want)
                                // A source that ends early yields a short frame first, and the
                                // next read returns -1 and lands here.
                                if (n <= 0) throw IllegalStateException("Source ended early: ${file.uriOrPath}")
                                val sealedLen = aead.sealInto(buf, 0, n)
                                // On the wire each frame is a 4-byte big-endian length followed by
                                // ciphertext and tag.
                                output.writeInt(sealedLen)
                                output.write(aead.sealedBytes(), 0, sealedLen)
                                remaining -= n
                                done[0] += n
                                session.transferred.set(done[0])
                                val (lb, lt) = emitSendProgress(
                                    done, progressLastBytes, progressLastTime, onProgress, context, sessionId, total,
                                )
                                progressLastBytes = lb
                                progressLastTime = lt
                            }
                        }
                    } finally {
                        source.close()
                    }
                    // Flushing after each file sends its tail before the next source is opened.
                    output.flush()
                    start = end
                }
                output.flush()
                // Forces a last report so the final bytes show even when below both thresholds.
                emitSendProgress(done, progressLastBytes, progressLastTime, onProgress, context, sessionId, total, force = true)
                if (!session.cancelled.get()) {
                    onComplete()
                }
                } catch (e: InterruptedException) {
                    // cancelled
                } catch (e: Exception) {
                    if (!session.cancelled.get()) onError(e.message ?: "Native send failed")
                } finally {
                    // Cleared before closing so a later cancel no longer writes the marker into
                    // this stream.
                    session.dataOut = null
                    try {
                        session.socket?.close()
                    } catch (_: Exception) {}
                }
            } finally {
                sessions.remove(sessionId, session)
            }
        }
    }

    private fun emitSendProgress(
        done: LongArray,
        lastBytes: Long,
        lastTime: Long,
        onProgress: (Long) -> Unit,
        context: Context,
        sessionId: String,
        total: Long,
        force: Boolean = false,
    ): Pair<Long, Long> {
        var lb = lastBytes
        var lt = lastTime
        val bytesDelta = done[0] - lb
        val now = System.currentTimeMillis()
        if (force || bytesDelta >= PROGRESS_EVERY_BYTES || now - lt >= PROGRESS_EVERY_MS) {
            lb = done[0]
            lt = now
            onProgress(done[0])
            TransferForegroundService.onNativeProgress(context, sessionId, done[0], total)
        }
        return Pair(lb, lt)
    }

    /**
     * Removing the entry first frees the id for reuse at once; the worker's own later removal then
     * does nothing. Clearing held lets waitIfHeld loops end and see cancelled, and closing the
     * sockets unblocks threads stuck in accept, connect, read or write, whose exceptions go
     * unreported because cancelled is set.
     */
    fun cancel(sessionId: String) {
        val session = sessions.remove(sessionId) ?: return
        session.cancelled.set(true)
        session.held.set(false)
        // Only the encrypted framing has room for the marker; a plain receiver sees the connection
        // close early instead.
        if (session.encrypted) {
            try {
                session.dataOut?.writeInt(DATA_CANCEL_LEN)
                session.dataOut?.flush()
            } catch (_: Exception) {}
        }
        try {
            session.socket?.close()
        } catch (_: Exception) {}
        try {
            session.server?.close()
        } catch (_: Exception) {}
    }

    /**
     * Takes effect at the next chunk or frame boundary; the socket stays open while held.
     */
    fun hold(sessionId: String) {
        sessions[sessionId]?.held?.set(true)
    }

    fun resume(sessionId: String) {
        sessions[sessionId]?.held?.set(false)
    }

    /**
     * Polls every 24 ms rather than blocking on a lock; an interrupt ends the wait early.
     */
    private fun waitIfHeld(session: Session) {
        while (session.held.get() && !session.cancelled.get()) {
            try {
                Thread.sleep(24)
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    /**
     * Loops until want bytes arrive or the stream ends; returns -1 only when nothing was read,
     * otherwise the count read so far, which may be short at end of stream.
     */
    private fun readFullyOrEof(input: InputStream, buf: ByteArray, offset: Int, want: Int): Int {
        var got = 0
        while (got < want) {
            val n = input.read(buf, offset + got, want - got)
            if (n < 0) {
                return if (got == 0) -1 else got
            }
            got += n
        }
        return got
    }

    // Double buffer: reads on the calling thread while the previous chunk is written on diskExecutor.
    private fun copyPlainDoubleBuffered(
        session: Session,
        input: InputStream,
        out: OutputStream,
        remaining: Long,
        totalDone: Long,
        ioBuf: Int,
        onByte: (Long) -> Unit,
    ): Long {
        // Two buffers alternate: while one is written on diskExecutor, the next chunk is read into
        // the other. At most one write is pending at a time.
        val a = ByteArray(ioBuf)
        val b = ByteArray(ioBuf)
        var useA = true
        var pending: Future<*>? = null
        // The write task catches its own exception and stores it here, so awaitWrite can rethrow
        // it on the calling thread.
        var pendingErr: Exception? = null
        var rem = remaining
        var done = totalDone

        // Blocks until the pending write ends, then rethrows any error that write recorded.
        fun awaitWrite() {
            pending?.get()
            pending = null
            pendingErr?.let { throw it }
        }

        fun writeChunk(buf: ByteArray, n: Int) {
            try {
                out.write(buf, 0, n)
            } catch (e: Exception) {
                pendingErr = e
            }
        }

        // Example with ioBuf 4 MiB and 10 MiB remaining: reads fill a with 4 MiB, b with 4 MiB,
        // then a with 2 MiB, each read overlapping the write of the previous buffer.
        while (rem > 0) {
            waitIfHeld(session)
            // Waiting for the pending write before throwing means the caller's close never runs
            // while a write is still in progress.
            if (session.cancelled.get()) {
                awaitWrite()
                throw InterruptedException("cancelled")
            }
            val buf = if (useA) a else b
            val want = minOf(buf.size.toLong(), rem).toInt()
            // A failed read also lets the in-flight write finish before the caller closes out.
            val n = try {
                readFullyOrEof(input, buf, 0, want)
            } catch (e: Exception) {
                awaitWrite()
                throw e
            }
            if (n <= 0) {
                awaitWrite()
                throw IllegalStateException("Connection closed early")
            }
            // Waiting here, after the read, lets the read overlap the previous write and ensures
            // that write has released its buffer before the next pass refills it.
            awaitWrite()
            pending = diskExecutor.submit { writeChunk(buf, n) }
            useA = !useA
            rem -= n
            done += n
            // Progress counts bytes once read, before their write has finished.
            onByte(done)
        }
        awaitWrite()
        return done
    }

    /**
     * Disables Nagle's algorithm, sets equal send and receive buffers, turns on keep-alive and
     * leaves reads without timeout; the performance preferences rank bandwidth first, then
     * latency, then connection time.
     */
    private fun tuneSocket(sock: Socket, sockBuf: Int) {
        sock.tcpNoDelay = true
        sock.receiveBufferSize = sockBuf
        sock.sendBufferSize = sockBuf
        sock.keepAlive = true
        sock.soTimeout = 0
        try {
            sock.setPerformancePreferences(0, 1, 2)
        } catch (_: Exception) {}
    }

    /**
     * Holds the file descriptor next to the stream built on it so both are closed together, each
     * close ignoring errors.
     */
    private class OpenedInput(
        val stream: InputStream,
        private val pfd: ParcelFileDescriptor?,
    ) : AutoCloseable {
        override fun close() {
            try {
                stream.close()
            } catch (_: Exception) {}
            try {
                pfd?.close()
            } catch (_: Exception) {}
        }
    }

    /**
     * content: URIs are read through a file descriptor from ContentResolver, file: URIs through
     * ContentResolver's input stream, and anything else as a filesystem path.
     */
    private fun openInput(context: Context, uriOrPath: String, ioBuf: Int): OpenedInput {
        return when {
            uriOrPath.startsWith("content:") -> {
                val uri = Uri.parse(uriOrPath)
                val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                    ?: throw IllegalStateException("Cannot open $uriOrPath")
                val stream = BufferedInputStream(FileInputStream(pfd.fileDescriptor), ioBuf)
                OpenedInput(stream, pfd)
            }
            uriOrPath.startsWith("file:") -> {
                val uri = Uri.parse(uriOrPath)
                val stream = context.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Cannot open $uriOrPath")
                OpenedInput(BufferedInputStream(stream, ioBuf), null)
            }
            else -> {
                OpenedInput(BufferedInputStream(FileInputStream(File(uriOrPath)), ioBuf), null)
            }
        }
    }

    /**
     * Only content: URIs go through ContentResolver, using mode "wa" to append and "w" otherwise;
     * file: URIs are reduced to their path and written directly, with missing parent directories
     * created.
     */
    private fun openOutput(context: Context, uriOrPath: String, append: Boolean, ioBuf: Int): OutputStream {
        return when {
            uriOrPath.startsWith("content:") -> {
                val uri = Uri.parse(uriOrPath)
                val stream = context.contentResolver.openOutputStream(uri, if (append) "wa" else "w")
                    ?: throw IllegalStateException("Cannot open output $uriOrPath")
                BufferedOutputStream(stream, ioBuf)
            }
            else -> {
                val path = if (uriOrPath.startsWith("file:")) {
                    Uri.parse(uriOrPath).path ?: uriOrPath
                } else {
                    uriOrPath
                }
                val file = File(path)
                file.parentFile?.mkdirs()
                BufferedOutputStream(FileOutputStream(file, append), ioBuf)
            }
        }
    }

    /**
     * Seals and opens frames with one ChaCha20-Poly1305 cipher, re-initialised for every frame
     * with a fresh nonce. Each side holds one instance on its worker thread, and frames must be
     * opened in the order they were sealed so both counters agree.
     */
    private class AeadStream(key: ByteArray) {
        private val secret = SecretKeySpec(key, "ChaCha20")
        private val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        private val nonce = ByteArray(12)
        private var counter = 0L
        /**
         * Output buffer reused across frames and grown when a frame needs more; sealedBytes
         * returns it, so its contents hold only until the next sealInto.
         */
        private var sealedScratch = ByteArray(CRYPTO_CHUNK + 64)

        fun open(sealed: ByteArray, offset: Int, len: Int): ByteArray {
            // Post-increment: the first frame uses counter 0, the next 1, and so on.
            writeCounter(nonce, counter++)
            cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(nonce))
            return cipher.doFinal(sealed, offset, len)
        }

        fun sealInto(plain: ByteArray, offset: Int, len: Int): Int {
            writeCounter(nonce, counter++)
            cipher.init(Cipher.ENCRYPT_MODE, secret, IvParameterSpec(nonce))
            // The output is the plaintext length plus the 16-byte Poly1305 tag.
            val needed = cipher.getOutputSize(len)
            if (sealedScratch.size < needed) sealedScratch = ByteArray(needed)
            return cipher.doFinal(plain, offset, len, sealedScratch, 0)
        }

        fun sealedBytes(): ByteArray = sealedScratch

        /**
         * Advances the counter without sealing, to line up with the frames already exchanged
         * before a resume.
         */
        fun skipFrames(count: Long) {
            counter += count
        }

        companion object {
            /**
             * Counts the frames sealed for the first bytes of the files. Frames never span files,
             * so each file rounds up to whole CRYPTO_CHUNK frames on its own. Example: files of
             * 1.5 MiB and 2 MiB with 2.5 MiB give 2 + 1 = 3. Sender and receiver call this with the
             * same files and resumeOffset, so their counters skip to the same value.
             */
            fun frameCountForBytes(files: List<FileSpec>, bytes: Long): Long {
                var left = bytes
                var frames = 0L
                for (file in files) {
                    if (left <= 0) break
                    val inFile = minOf(file.size, left)
                    frames += (inFile + CRYPTO_CHUNK - 1) / CRYPTO_CHUNK
                    left -= inFile
                }
                return frames
            }

            // Big-endian counter in the last 8 bytes of the nonce.
            fun writeCounter(nonce: ByteArray, value: Long) {
                var v = value
                // Only indices 4 to 11 are written, so the first four nonce bytes stay zero; for
                // example counter 258 sets byte 10 to 0x01 and byte 11 to 0x02.
                for (i in 11 downTo 4) {
                    nonce[i] = (v and 0xFF).toByte()
                    v = v ushr 8
                }
            }
        }
    }

    /**
     * Encrypted transfers are refused below API 28.
     */
    private fun requireApi28() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw IllegalStateException("Encrypted bulk requires API 28+")
        }
    }

    // Progress is emitted once either this many bytes or this much time has passed.
    private const val PROGRESS_EVERY_BYTES = 4L * 1024 * 1024
    private const val PROGRESS_EVERY_MS = 500L
}
