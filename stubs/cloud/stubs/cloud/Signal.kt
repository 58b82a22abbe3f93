// Stand-in for the cloud server (and the local server app on 8790): a lock the stand-in's records share.
package stubs.cloud

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Guards recorded data and wakes the threads that wait for it. */
class Signal {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()

    /** Runs [change] under the lock and wakes every waiter. */
    fun <T> update(change: () -> T): T = lock.withLock { change().also { changed.signalAll() } }

    /** Runs [read] under the lock. */
    fun <T> read(read: () -> T): T = lock.withLock(read)

    /** Repeats [read] under the lock until it gives non-null or [timeoutMs] passes (then null). */
    fun <T> await(timeoutMs: Long, read: () -> T?): T? = lock.withLock {
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        var value = read()
        while (value == null && left > 0) {
            left = changed.awaitNanos(left)
            value = read()
        }
        value
    }
}
