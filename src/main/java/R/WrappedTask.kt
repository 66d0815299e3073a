package R

import http2.Callback
import http2.Http2Connection
import net.jalvovia.Connection
import net.jalvovia.ConnectionPool
import app.ui.adapters.SocketCloser
import java.io.IOException

class WrappedTask(
  val subject: Any,
  name: String,
  val kind: Int
) :
  Task(name, true) {
    companion object {
        const val CALLBACK_KIND = 0
        const val CONNECTION_POOL_KIND = 1
    }

    /**
     * Pool tasks take kind 1, so runOnce treats them as connection-pool cleanup.
     */
    constructor(
    subject: ConnectionPool,
    name: String
  ) : this(subject, name, 1)

  override fun runOnce(): Long {
    when (kind) {
      CALLBACK_KIND -> {
        (subject as Callback).invoke()
        return -1L
      }
      CONNECTION_POOL_KIND -> {
        val pool = subject as ConnectionPool
        val now = System.nanoTime()

        // Find either a connection to evict, or the time that the next eviction is due.
        var nextEvictionNanos = Long.MIN_VALUE
        // Until the when below, this holds the longest idle duration seen, not a delay; MIN_VALUE
        // lets any idle connection beat it.
        var evictedConnection: Connection? = null
        var inUseConnectionCount = 0
        var idleConnectionCount = 0
        for (conn in pool.connections) {
          synchronized(conn) {
            // If the connection is in use, keep searching.
            if (pool.pruneAndGetAllocationCount(conn, now) > 0) {
              inUseConnectionCount++
            } else {
              idleConnectionCount++

              // The longest idle connection is the candidate for eviction.
              val idleDurationNs = now - conn.idleAtNanos
              if (idleDurationNs > nextEvictionNanos) {
                nextEvictionNanos = idleDurationNs
                evictedConnection = conn
              }
            }
          }
        }
        nextEvictionNanos = when {
          // Evict once the oldest idle connection reaches the keep-alive, or when more than five
          // sit idle.
          nextEvictionNanos >= pool.keepAliveNanos ||
                  idleConnectionCount > 5 -> {
            // We've chosen a connection to evict. Confirm it's still okay to be evicted, then close it.
            val connection = evictedConnection!!
            synchronized(connection) {
              if (connection.allocations.isNotEmpty()) return 0 // No longer idle.
              // An unchanged idleAtNanos is the only case where the sum equals the scan time.
              if (connection.idleAtNanos + nextEvictionNanos != now) return 0 // No longer oldest.
              connection.noNewExchanges = true
              pool.connections.remove(evictedConnection)
            }
            // The socket is closed outside the lock so the close never holds the connection's
            // monitor.
            SocketCloser.closeQuietly(connection.socket!!)

            if (pool.connections.isEmpty()) {
              pool.cleaner.cancelAll()
            }
            0 // Clean up again immediately.
          }
          idleConnectionCount > 0 -> {
            // We've found a connection to check later.
            pool.keepAliveNanos - nextEvictionNanos
          }
          inUseConnectionCount > 0 -> {
            // All connections are in use. Check again after the keep-alive duration elapses.
            pool.keepAliveNanos
          }
          else -> {
            // No connections, idle or in use.
            -1
          }
        }
        return nextEvictionNanos
      }
      else -> {
        // Any kind other than 0 or 1 is treated as an HTTP/2 ping; a failed write closes the
        // connection.
        val connection = subject as Http2Connection
        try {
          connection.writer.ping(false, 2, 0)
        } catch (e: IOException) {
          connection.closeWithError(2, 2, e)
        }
        return -1L
      }
    }
  }
}
