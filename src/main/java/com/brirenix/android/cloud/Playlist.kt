package com.brirenix.android.cloud

import com.brirenix.android.core.MediaEntry
import com.brirenix.android.core.MediaKind
import java.io.File

/**
 * Единый плейлист: облачный (из манифеста пары) или из локальных файлов.
 */
sealed class Playlist {
    /** Нет ничего: ни воспроизводимого контента пары, ни локальных файлов. */
    object None : Playlist()

    /** Манифест пары пуст — показывать нечего, на локальные файлы не откатываемся. */
    object Empty : Playlist()

    data class Items(
        val items: List<PlayItem>,
        val loop: Boolean,
        // "cloud" | "local"
        val source: String,
    ) : Playlist()

    companion object {
        // Длительность показа локальной картинки.
        const val LOCAL_IMAGE_DURATION_MS = 10_000L

        /**
         * Собрать плейлист. В паре используем то, что есть в кэше;
         * если в паре ничего воспроизводимого нет — локальные файлы.
         * Медиа, которого нет в кэше, в список не попадает.
         */
        fun build(
            paired: Boolean,
            manifest: Manifest?,
            cache: ContentCache?,
            localMedia: List<MediaEntry>,
        ): Playlist {
            // Cloud content is used only when paired and both manifest and cache exist; otherwise
            // local files are tried.
            if (paired && manifest != null && cache != null) {
                // Пустой манифест пары не откатывает на локальные файлы.
                if (manifest.isEmpty) return Empty
                // Non-media rows (web, text, clock) always pass; media rows pass only when cached,
                // so a partly downloaded manifest still plays what it has.
                val items = manifest.items
                    .filter { !it.isMedia || cache.has(it) } // только то, что есть в кэше
                    .map { fromManifestItem(it, cache) }
                // If every media row is still missing from the cache, the list is empty and
                // playback falls through to local files.
                if (items.isNotEmpty()) return Items(items, manifest.loop, "cloud")
            }
            if (localMedia.isNotEmpty()) {
                // Local videos get no fixed duration (null), so they presumably end on their own;
                // images get 10 000 ms each.
                val items = localMedia.map {
                    PlayItem(
                        file = it.file,
                        isVideo = it.kind == MediaKind.VIDEO,
                        durationMs = if (it.kind == MediaKind.IMAGE) LOCAL_IMAGE_DURATION_MS else null,
                        fit = Fit.CONTAIN,
                        name = it.file.name,
                        mediaId = null,
                    )
                }
                // Local playlists always loop, whatever any manifest says.
                return Items(items, loop = true, source = "local")
            }
            return None
        }

        /**
         * The web URL is kept only for WEB rows; media rows get the cached file, others get null
         * file.
         */
        fun fromManifestItem(item: ManifestItem, cache: ContentCache): PlayItem = PlayItem(
            file = if (item.isMedia) cache.fileFor(item) else null,
            isVideo = item.isVideo,
            durationMs = item.durationMs,
            fit = item.fit,
            name = item.name,
            mediaId = item.mediaId,
            id = item.id,
            kind = item.kind,
            url = if (item.kind == ItemKind.WEB) item.url else null,
            enabled = item.enabled,
            schedule = item.schedule,
            text = item.text,
            clock = item.clock,
            clipStartMs = item.clipStartMs,
            clipEndMs = item.clipEndMs,
            volume = item.volume,
            campaignId = item.campaignId,
            creativeId = item.creativeId,
            // Спека макета сразу с локальными путями из кэша.
            layout = item.layout?.let { spec -> layoutPlay(spec, cache) },
            videoSuppressed = item.videoSuppressed,
            stream = item.stream,
        )

        /**
         * Спека макета с путями файлов из кэша. Фон без файла в кэше
         * отбрасывается, в зонах остаются только элементы, медиа которых
         * есть в кэше.
         */
        fun layoutPlay(spec: LayoutSpec, cache: ContentCache): LayoutPlay = LayoutPlay(
            width = spec.width,
            height = spec.height,
            backgroundColor = spec.backgroundColor,
            backgroundFile = spec.backgroundMedia?.takeIf { cache.has(it) }
                ?.let(cache::fileFor),
            zones = spec.zones.map { z ->
                ZonePlay(
                    id = z.id, name = z.name,
                    x = z.x, y = z.y, width = z.width, height = z.height,
                    z = z.z, loop = z.loop,
                    items = z.items.filter { !it.isMedia || cache.has(it) }
                        .map { fromManifestItem(it, cache) },
                )
            },
        )

        /**
         * Имена кэша (имя файла до первой точки), на которые опирается
         * облачный плейлист: файлы элементов, фон и элементы зон макетов.
         *
         * @return пустой набор, когда плейлист не облачный.
         */
        fun cacheNames(pl: Playlist): Set<String> {
            // Local or empty playlists reference no cache entries, so nothing is reported as in
            // use.
            if (pl !is Items || pl.source != "cloud") return emptySet()
            val names = HashSet<String>()
            fun addCacheName(f: File?) {
                // Example: "abc123.mp4" gives "abc123", and "a.b.mp4" gives "a"; null files and
                // names starting with a dot add nothing.
                val n = f?.name?.substringBefore('.') // имя без расширения
                if (!n.isNullOrEmpty()) names.add(n)
            }
            for (item in pl.items) {
                addCacheName(item.file)
                // Layout files count too, so backgrounds and zone media are included alongside the
                // row files.
                item.layout?.let { lay ->
                    addCacheName(lay.backgroundFile)
                    lay.zones.forEach { z -> z.items.forEach { addCacheName(it.file) } }
                }
            }
            return names
        }

        /** Следующий индекс с учётом зацикливания; null — конец. */
        fun nextIndex(
            index: Int,
            size: Int,
            loop: Boolean,
        ): Int? {
            if (size <= 0) return null
            val n = index + 1
            return when {
                n < size -> n
                loop -> 0
                // With loop off, a fresh start (index -1) still yields 0; for size 3 the steps go
                // -1→0, 0→1, 2→null.
                index < 0 -> 0 // ещё не запускались
                else -> null
            }
        }
    }
}
