package com.brirenix.android.gateway

import java.util.concurrent.CountDownLatch
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Tickets run one at a time on a single daemon worker thread, in priority order and then in
 * submission order.
 */
class OpQueue(name: String = "controller-queue") {
    /** Сколько задач очередь завершила с момента старта. Не сбрасывается. */
    val completed = AtomicLong()

    /**
     * Единица работы: несёт приоритет, состояние и результат. Сравнимая (break-ties по [seq]) —
     * PriorityBlockingQueue упорядочивает по ней. `state` переходит queued→running→done/cancelled.
     */
    inner class Ticket<T>(val priority: OpPriority, val label: String, private val task: () -> T?) :
        Comparable<Ticket<*>> {
        // The number is taken when the ticket is created, so among equal priorities the earlier
        // submission runs first.
        internal val seq = counter.incrementAndGet()
        private val done = CountDownLatch(1)
        @Volatile var state = STATE_QUEUED; internal set
        @Volatile var result: T? = null; private set
        @Volatile var error: Throwable? = null; private set

        // Lower rank comes first. Ranks are 0..2, so subtracting them cannot overflow.
        override fun compareTo(other: Ticket<*>): Int =
            if (priority.rank != other.priority.rank) priority.rank - other.priority.rank
            else seq.compareTo(other.seq)

        /** Рабочий поток: гоняет задачу, ловит исключение (ошибка — в ответ, не валит поток). */
        internal fun run() {
            state = STATE_RUNNING
            try {
                // Any Throwable is stored in the ticket instead of escaping, so the worker loop
                // survives a failing task.
                result = task()
            } catch (error: Throwable) {
                this.error = error
            } finally {
                state = STATE_DONE
                // Released in finally, so waiters wake up whether the task returned or threw.
                done.countDown()
            }
        }

        /** Пометить задачу отменённой и отпустить ожидающих. */
        internal fun markCancelled() {
            state = STATE_CANCELLED
            done.countDown()
        }

        val isDone: Boolean get() = state == STATE_DONE || state == STATE_CANCELLED

        /** Ждать завершения (или отмены) не дольше окна. True — дошла, False — не успела за окно. */
        fun await(timeoutMs: Long): Boolean = done.await(timeoutMs, TimeUnit.MILLISECONDS)

        /** Отменить, если ещё в очереди (не взялась). True — отозвана, False — уже стартовала. */
        fun cancelIfQueued(): Boolean = if (queue.remove(this)) { markCancelled(); true } else false
    }

    private val counter = AtomicLong()
    private val queue = PriorityBlockingQueue<Ticket<*>>()
    @Volatile private var running: Ticket<*>? = null

    private val worker = Thread({
        while (!Thread.currentThread().isInterrupted) {
            // An interrupt while the worker waits on an empty queue ends the loop.
            val ticket = try { queue.take() } catch (_: InterruptedException) { break }
            running = ticket
            // Counted even when the task threw, because run() has already recorded the error.
            try { ticket.run() } finally { running = null; completed.incrementAndGet() }
        }
    }, name).apply { isDaemon = true; start() }

    /** Положить задачу и сразу уйти — рабочий поток её исполнит, а `ticket.result/state` скажет когда. */
    fun <T> submit(priority: OpPriority, label: String, task: () -> T?): Ticket<T> {
        val ticket = Ticket(priority, label, task)
        queue.add(ticket)
        return ticket
    }

    /**
     * Прогнать задачу через очередь, ждать ограниченно. null — не вышла (в очереди дольше
     * [queueWaitMs] либо не завершилась за [runWaitMs]); уже запущенная задача при этом не прерывается.
     * Исключение задачи пробрасывается вызывающему.
     */
    fun <T> run(priority: OpPriority, label: String, queueWaitMs: Long,
                runWaitMs: Long = 15 * 60_000L, task: () -> T?): T? {
        val ticket = submit(priority, label, task)
        // Не дошла до исполнения за окно → отзываем из очереди.
        if (!ticket.await(queueWaitMs)) { if (ticket.cancelIfQueued()) return null }
        // Уже исполняется — ждём ограниченно, не вечно.
        if (!ticket.await(runWaitMs)) return null
        // The task's exception is rethrown on the caller's thread.
        ticket.error?.let { throw it }
        return ticket.result
    }

    /**
     * The running task has already left the queue, so it is added back as one.
     */
    fun size(): Int = queue.size + (if (running != null) 1 else 0)
    /** Занята, пока что-то в очереди либо исполняется. */
    fun busy(): Boolean = size() > 0
    fun runningLabel(): String? = running?.label

    /** Остановить рабочий поток и отменить задачи, оставшиеся в очереди. */
    fun shutdown() {
        // A task that is already running is not cancelled here; it finishes on its own.
        worker.interrupt()
        // Оставшиеся в очереди явно завершаются отменой (await не висит в пустоту).
        while (true) { val t = queue.poll() ?: break; t.markCancelled() }
    }

    companion object {
        const val STATE_QUEUED = "queued"
        const val STATE_RUNNING = "running"
        const val STATE_DONE = "done"
        const val STATE_CANCELLED = "cancelled"
    }
}
