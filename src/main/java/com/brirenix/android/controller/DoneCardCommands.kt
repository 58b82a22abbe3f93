package com.brirenix.android.controller

/** Кэш выполненных карт-команд. Ограничен 50 записями, вытесняет самую старую. */
class DoneCardCommands : LinkedHashMap<String, ControllerOutcome>() {
    /**
     * Evicts in insertion order once a 51st entry is added, keeping at most 50 commands.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ControllerOutcome>?): Boolean =
        size > 50
}
