package com.brirenix.android.cloud

import kotlin.math.abs

/**
 * The brain of one playlist zone: navigation, durations, the single
 * boundary timer, idle handling, loop counting and media resilience.
 *
 * Everything time-related reads an injected [timer], so the engine is fully
 * deterministic under a fake timer.
 */
class ZoneEngine(
  val zoneId: String?,
  items: List<PlayItem>,
  /** False = linear playlist: ends after one pass. */
  val loop: Boolean,
  private val timer: ZoneTimer,
  /** Zone-local schedule clock. */
  private val clock: () -> LocalMoment,
  private val defaultDurationMs: Long = 10_000,
  /** Finished plays are reported via this sink. */
  pop: ((Map<String, Any?>) -> Unit)? = null,
  /** Live toggle; plays are not tracked while off. */
  private val popEnabled: () -> Boolean = { pop != null },
) {
  interface Listener {
    /** A new item starts playing. */
    fun onItemStarted(item: PlayItem) {}

    /** One full pass over the playlist is complete; called before the next
     * pass starts. */
    fun onLoopCompleted(loops: Int) {}

    /**
     * Playback is about to wrap back to an earlier item. Return true to
     * hold: the wrap is not performed and no item is started.
     */
    fun beforeWrap(): Boolean = false

    /** Every entry failed in a row. Return true to take over; otherwise the
     * zone goes idle and retries after [RETRY_ALL_FAILED_MS]. */
    fun onAllFailed(): Boolean = false
    fun onIdle() {}

    /**
     * A creative could not be shown (corrupt or unsupported media). The
     * engine skips to the next item.
     */
    fun onError(message: String) {}

    /**
     * A creative was skipped *before* it played.
     */
    fun onSkipped(message: String) {}
  }

  var listener: Listener = object : Listener {}

  lateinit var renderer: ZoneRenderer

  /** Navigation core; play-state edits must go through the engine. */
  val nav = PlaylistNavigator(items, loop)
  val items: List<PlayItem> get() = nav.items
  val current get() = if (idle || stopped) null else nav.current

  /**
   * Synced playback: a fixed schedule replaces the navigator's
   * time-dependent traversal; position is a pure function of the grid
   * clock. null while free-running.
   */
  var sync: SyncSchedule? = null
  internal var timerDueAt: Long = -1L
  // Grid position of the playing slot (ms on the syncNow timeline).
  var syncSlotStartMs: Long = 0L
    private set
  val isSynced: Boolean get() = sync != null
  var syncSlotEndMs: Long = Long.MIN_VALUE
    private set

  // The wall clock of the sync grid (defaults to the timer's wall clock).
  var syncNow: () -> Long = { timer.wallMs() }

  var syncToleranceMs: Long = SyncConfig.DEFAULT_TOLERANCE_MS

  // Sync grid offset of the current slot.
  fun syncOffsetMs(): Long? =
    if (sync != null && !stopped && !idle) syncNow() - syncSlotStartMs else null

  /** Tracks the displayed creative; the previous creative finishes. */
  private val tracker = PlayTracker { e -> pop?.invoke(e) }
  var stopped = true
    private set
  var paused = false
    private set
  var idle = false
    private set
  var loops = 0
    private set

  var token = 0
    private set
  private var itemStartElapsed = 0L

  /** Wall-clock ms when the current item began playing (0 if not started). */
  var itemStartedWallMs = 0L
    private set
  private var pausedRemainingMs = -1L
  private var errorsInRow = 0
  private var endReported = false

  fun start() {
    stopped = false
    syncSlotEndMs = Long.MIN_VALUE
    // An index of -1 means no item has played yet, so the first playNext does not count as a wrap.
    nav.index = -1
    loops = 0
    errorsInRow = 0
    paused = false
    idle = false
    playNext()
  }

  fun stop() {
    if (stopped) return
    finishPlay(false)
    cancelTimer()
    token++
    stopped = true
    paused = false
    renderer.stopAll()
  }

  /** Duration of [item] for this zone, or null if the media itself ends it. */
  fun effectiveDuration(item: PlayItem): Long? = when (item.kind) {
    ItemKind.VIDEO ->
      if (item.videoSuppressed) item.durationMs ?: defaultDurationMs else item.durationMs
    ItemKind.LAYOUT -> item.durationMs
    else -> item.durationMs ?: defaultDurationMs
  }

  /** The creative that would play next; no state is changed. */
  fun peekNext(): PlayItem? {
    if (stopped) return null
    sync?.let { sch ->
      if (syncSlotEndMs == Long.MIN_VALUE) return null // no slot played yet
      // The next slot is the grid position at the end of the current slot, which may be a later
      // cycle's item.
      return nav.items.getOrNull(sch.at(syncSlotEndMs).itemIndex)
    }
    return nav.next(clock())?.let { nav.items[it] }
  }

  fun playNext() {
    if (stopped) return
    cancelTimer()
    // Synced: the next slot is the grid position — a late timer maps to
    // its grid slot, skipped slots clamp forward; a grid boundary crossing
    // into slot 0 is what counts as the loop wrap.
    sync?.let { sch ->
      val now = maxOf(syncNow(), syncSlotEndMs)
      val pos = sch.at(now)
      if (syncSlotEndMs != Long.MIN_VALUE) finishPlay(completed = true)
      // A grid crossing counts as a loop wrap only when the timer fires exactly at the old slot
      // end; after a resync cut, "now" is later than syncSlotEndMs and no loop is counted.
      if (nav.index >= 0 && pos.slot == 0 && now == syncSlotEndMs) {
        loops++
        listener.onLoopCompleted(loops)
        if (stopped) return
      }
      startSyncSlot(pos)
      return
    }
    val local = clock()
    val previous = nav.index
    val next = nav.next(local)
    if (next == null) {
      // No next item: idle if nothing is playable right now, otherwise
      // report the finished pass once.
      if (!nav.hasPlayable(local)) goIdle()
      else if (!endReported) {
        endReported = true
        loops++
        listener.onLoopCompleted(loops)
      }
      return
    }
    // A next index at or below the previous one means the pass wrapped; on the first start
    // previous is -1, so no loop is counted.
    if (previous >= 0 && next <= previous) {
      // Wrapping back: the listener may hold the loop-back.
      if (listener.beforeWrap()) return
      loops++ // the completed pass is reported before playback repeats it
      listener.onLoopCompleted(loops)
      // The listener may call stop() from onLoopCompleted; starting an item afterwards would
      // render into a stopped zone.
      if (stopped) return // the caller stopped us
    }
    startItem(next)
  }

  private fun startSyncSlot(p: SyncSchedule.Position) {
    syncSlotStartMs = p.startMs
    syncSlotEndMs = p.endMs
    startItem(p.itemIndex)
  }

  /**
   * Realigns playback with the sync grid: if the playing slot no longer
   * matches the grid position, cut to the correct creative instead of
   * waiting out the stale slot.
   */
  fun resync() {
    val sch = sync ?: return
    if (stopped || idle) return
    val pos = sch.at(syncNow())
    // Slot identity is its index plus start time: the same item in the next grid cycle is a
    // different slot.
    if (pos.itemIndex == nav.index && pos.startMs == syncSlotStartMs) {
      // Right slot: only re-arm a pending boundary timer.
      if (timerDueAt >= 0) postBoundary()
      return
    }
    // Same item with a slightly shifted slot: adopt the new grid bounds
    // without restarting the creative.
    if (
      abs(pos.startMs - syncSlotStartMs) < RESYNC_MIN_MS &&
      pos.itemIndex == nav.index
    ) {
      syncSlotStartMs = pos.startMs
      syncSlotEndMs = pos.endMs
      if (timerDueAt >= 0) postBoundary()
      return
    }
    cancelTimer()
    finishPlay(completed = false)
    startSyncSlot(pos)
  }

  /** (Re)arms the one slot timer from the current grid position. */
  private fun postBoundary() {
    val t = token
    val delay = (syncSlotEndMs - syncNow()).coerceAtLeast(0L)
    // timerDueAt is on the elapsed timeline while the delay comes from the grid clock, which lets
    // remainingMs and pause work for synced slots too.
    timerDueAt = timer.elapsedMs() + delay
    timer.post(delay) {
      // The token check drops callbacks from a superseded item, because cancelTimer alone may not
      // catch a post already queued; startItem, goIdle and stop all bump the token.
      if (t != token || stopped) return@post
      timerDueAt = -1
      playNext()
    }
  }

  fun startItem(index: Int) {
    if (stopped) return
    cancelTimer()
    paused = false
    pausedRemainingMs = -1
    idle = false
    endReported = false
    // The previous play is closed before the token and index change, so its record is never
    // attributed to the new item.
    finishPlay(completed = false)
    nav.index = index
    val item = nav.items[index]
    token++
    itemStartElapsed = timer.elapsedMs()
    itemStartedWallMs = timer.wallMs()
    if (popEnabled()) tracker.begin(
      item.id,
      item.campaignId,
      item.creativeId,
      itemStartedWallMs,
      itemStartElapsed,
      zoneId,
    )
    listener.onItemStarted(item)
    renderer.render(item, token)
  }

  private fun goIdle() {
    finishPlay(completed = false)
    cancelTimer()
    token++
    idle = true
    paused = false
    renderer.renderIdle()
    listener.onIdle()
  }

  fun onShown(renderToken: Int) {
    if (renderToken != token || stopped) return
    // Only a real display resets the streak, so N consecutive failures over N items count as "all
    // failed".
    errorsInRow = 0 // a creative actually displayed: the fault streak is over
    sync?.let {
      // Slot advance comes from the grid clock. When shown while paused, the time left in the
      // slot is kept and armed on resume.
      if (!paused) {
        postBoundary()
      } else {
        pausedRemainingMs = (syncSlotEndMs - syncNow()).coerceAtLeast(0L)
      }
      return
    }
    val item = nav.current ?: return
    val duration = effectiveDuration(item) ?: return
    // When shown while paused, the full duration is kept and armed on resume instead of starting
    // the clock now.
    if (paused) pausedRemainingMs = duration else postAdvance(duration)
  }

  fun onEnded(renderToken: Int) {
    if (renderToken != token || stopped || paused) return
    if (sync != null) return // boundaries come from the grid, not media
    val item = nav.current ?: return
    // Items with a fixed duration ignore media end; only duration-less items, such as videos that
    // are not suppressed or layouts without durationMs, advance here.
    if (effectiveDuration(item) != null) return // advances on the timer
    // Media's done: advance now, but keep a minimum on-screen time.
    val elapsed = timer.elapsedMs() - itemStartElapsed
    if (elapsed < MIN_ITEM_MS) {
      // Example: media ends 300 ms after start, so the advance is posted in 700 ms to reach
      // MIN_ITEM_MS of 1000.
      postAdvance(MIN_ITEM_MS - elapsed)
      return
    }
    finishPlay(completed = true)
    playNext()
  }

  fun onError(renderToken: Int, message: String) = fail(renderToken) { listener.onError(message) }
  fun onSkipped(renderToken: Int, message: String, report: Boolean = true) =
    fail(renderToken) { if (report) listener.onSkipped(message) }

  private fun fail(renderToken: Int, notify: () -> Unit) {
    if (renderToken != token || stopped) return
    tracker.cancel() // the creative never displayed
    if (sync != null) {
      // Synced: the grid clock owns the schedule — show idle until the
      // next boundary.
      notify()
      // No errorsInRow counting here; synced zones keep following the grid and never back off.
      renderer.renderIdle()
      postBoundary()
      return
    }
    cancelTimer()
    errorsInRow++
    notify()
    // Back off only once every entry has failed in a row.
    val allFailed = errorsInRow >= nav.items.size.coerceAtLeast(1)
    if (allFailed) {
      // The streak resets before the listener runs, so a takeover restarts the count from zero.
      errorsInRow = 0
      if (listener.onAllFailed()) return // the listener took over
      goIdle()
      val t = token
      timer.post(ZoneEngine.RETRY_ALL_FAILED_MS) {
        // The retry fires only if the zone is still idle under the same token; any start or stop
        // in between cancels it.
        if (t == token && idle) playNext()
      }
      return
    }
    val t = token
    timer.post(ERROR_SKIP_MS) { if (t == token) playNext() }
  }

  fun next(): PlayItem? {
    if (stopped) return null
    val index = nav.next(clock()) ?: return null
    startItem(index)
    return nav.items[index]
  }

  fun prev(): PlayItem? {
    if (stopped) return null
    val index = nav.prev(clock()) ?: return null
    startItem(index)
    return nav.items[index]
  }

  fun playItem(itemId: String): PlaylistNavigator.Jump {
    val found = nav.find(itemId, clock())
    if (found is PlaylistNavigator.Jump.Ok && !stopped) startItem(found.index)
    return found
  }

  fun pause(): Boolean {
    if (paused) return true
    if (current == null) return false
    paused = true
    tracker.pause(timer.elapsedMs())
    val due = timerDueAt
    // When no timer is pending this stores -1, so resume arms nothing and the item waits for
    // onShown or onEnded.
    pausedRemainingMs = if (due >= 0) (due - timer.elapsedMs()).coerceAtLeast(0L) else -1L
    cancelTimer()
    renderer.pauseMedia()
    return true
  }

  fun resume(): Boolean {
    if (!paused) return false
    paused = false
    tracker.resume(timer.elapsedMs())
    renderer.resumeMedia()
    val remaining = pausedRemainingMs
    if (remaining >= 0) postAdvance(remaining)
    pausedRemainingMs = -1L
    return true
  }

  /**
   * Re-checks the schedule against the current clock: after a time-window
   * boundary or a clock correction the displayed item or idle state may
   * have to change.
   */
  fun evaluateSchedules() {
    // Synced zones take position from the grid, so window checks are skipped.
    if (stopped || paused || sync != null) return
    val local = clock()
    if (idle) {
      if (nav.hasPlayable(local)) playNext()
      return
    }
    val current = nav.current ?: return
    // An item that leaves its time window is replaced right away, not at its boundary.
    if (!current.isPlayableAt(local)) playNext()
  }

  /** Milliseconds until the next item change, -1 if none is scheduled. */
  fun remainingMs(): Long = when {
    paused -> pausedRemainingMs
    timerDueAt >= 0 -> (timerDueAt - timer.elapsedMs()).coerceAtLeast(0L)
    else -> -1L
  }

  private fun postAdvance(delayMs: Long) {
    val t = token
    timerDueAt = timer.elapsedMs() + delayMs
    timer.post(delayMs) {
      if (t != token || stopped) return@post
      timerDueAt = -1
      finishPlay(completed = true)
      playNext()
    }
  }

  private fun cancelTimer() {
    timer.cancel()
    timerDueAt = -1
  }

  private fun finishPlay(completed: Boolean) {
    tracker.finish(timer.elapsedMs(), completed)
  }

  companion object {
    const val ERROR_SKIP_MS = 1_000L

    // Minimum on-screen time for media that ends right after it starts.
    const val MIN_ITEM_MS = 1_000L

    // Resync: slot shifts below this keep the playing creative.
    const val RESYNC_MIN_MS = 2_000L
    const val RETRY_ALL_FAILED_MS = 30_000L
  }
}
