/*
 * Turns cached counts in TreeData into the flat, indented row list of a filter tree, and produces
 * header text for any node key. buildRows emits sections in a fixed order: favourites, video,
 * photo, other, events, places, devices, camera, screenshots, junk and duplicates. Each section's
 * helper appends its own root row and adds child rows only when that root's NodeKey is in the
 * expanded set. Child rows carry a depth value for indentation. Device and camera-kind nodes
 * encode their identity into the key's ident string, and nodeTitle decodes that same ident back
 * into a title.
 */
package ru.daldevik.app.index

import ru.daldevik.app.core.Dates
import ru.daldevik.app.core.Kinds

/**
 * Чистая, тестируемая логика дерева фильтров: строки дерева [buildRows] и заголовки узлов [nodeTitle].
 */

/** Заголовок папки камеры из make/model. Убирает дубль бренда, если модель уже с него начинается
 *  (samsung + "samsung SM-S925B" → "samsung SM-S925B"). */
fun cameraTitle(make: String, model: String): String {
    // Both parts are trimmed before the empty checks, so whitespace-only values count as missing.
    val m = make.trim(); val mo = model.trim()
    return when {
        m.isEmpty() && mo.isEmpty() -> "Без данных"
        mo.isEmpty() -> m
        m.isEmpty() -> mo
        else -> if (mo.lowercase().startsWith(m.lowercase())) mo else "$m $mo"
    }
}

/** Код устройства для ident узла: make и model через разделитель U+001F. */
fun cameraIdent(make: String, model: String): String = "$make\u001F$model"

/** Обратный разбор ident'а устройства в пару make/model. Без разделителя model пустой. */
fun splitCameraIdent(ident: String): Pair<String, String> {
    // The string is split at the first separator only. With no separator, the whole string becomes
    // the make.
    val i = ident.indexOf('\u001F')
    return if (i < 0) ident to "" else ident.substring(0, i) to ident.substring(i + 1)
}

/**
 * Состояние развёрнутости узлов по умолчанию: «Избранное» и оба типа.
 */
val DEFAULT_EXPANDED: Set<NodeKey> = setOf(
    NodeKey("albums"), NodeKey("photo"), NodeKey("video"))

/** Заголовок узла правой панели (шапка). */
fun nodeTitle(key: NodeKey, data: TreeData): String {
    // If no album, event or place matches the key, the section's own title is used instead.
    val base = when (key.section) {
        "albums" -> data.albums.firstOrNull { it.id == key.albumId }?.name ?: "Избранное"
        "events" -> data.events.firstOrNull { it.ident == key.ident }?.label ?: "События"
        "places" -> data.places.firstOrNull { it.ident == key.ident }?.label ?: "Места"
        "devices" -> if (key.ident.isEmpty()) "Устройства" else {
            // An empty ident means the "Устройства" root row. Any other ident was built by
            // cameraIdent.
            val (make, model) = splitCameraIdent(key.ident)
            cameraTitle(make, model)
        }
        "screens" -> "Скриншоты"
        "dups" -> "Дубликаты"
        "junk" -> when (key.ident.toIntOrNull()) {
            // The junk ident is the kind number as text, matching the keys that addJunk builds. A
            // missing or non-numeric ident falls back to plain "Мусор".
            Kinds.VIDEO -> "Мусор · Видео"; Kinds.PHOTO -> "Мусор · Фото"; else -> "Мусор"
        }
        "camera" -> when (cameraKindOf(key.ident)) { Kinds.VIDEO -> "Камера · Видео"; Kinds.PHOTO -> "Камера · Фото"; else -> "Камера" }
        "video" -> "Видео"; "photo" -> "Фото"; "other" -> "Другие файлы"; else -> "Файлы"
    }
    // Null month or year parts are dropped before joining. A key with section "video", a month and
    // year 2023 reads as "Видео · <month name> · 2023".
    return listOfNotNull(base, key.month?.let { Dates.monthName(it) }, key.year?.toString()).joinToString(" · ")
}

/**
 * Строит линейный список строк дерева из кэша [data] по развёрнутости [expanded].
 */
fun buildRows(data: TreeData, expanded: Set<NodeKey>): List<TreeRow> {
    val out = ArrayList<TreeRow>(64)
    // Избранное показывается только при наличии альбомов.
    if (data.albums.isNotEmpty()) {
        // The favourites root shows favTotal, not a sum of the album counts.
        val key = NodeKey("albums"); out.add(TreeRow(key, "Избранное", data.favTotal, icon = TreeIcon.STAR, hasChildren = true))
        if (key in expanded) for (a in data.albums)
            out.add(TreeRow(NodeKey("albums", ident = a.id.toString()), a.name, a.count, depth = 1))
    }
    // The three kind roots are always added, even with zero files. In that case they are marked as
    // having no children.
    addKind(out, data, expanded, "video", Kinds.VIDEO, "Видео", TreeIcon.FILM)
    addKind(out, data, expanded, "photo", Kinds.PHOTO, "Фото", TreeIcon.PHOTO)
    addKind(out, data, expanded, "other", Kinds.OTHER, "Другие файлы", TreeIcon.FILE)
    // Events, places and devices roots always appear, and their count is the number of child
    // entries.
    addList(out, expanded, "events", "События", TreeIcon.EVENT,
        data.events.map { NodeKey("events", ident = it.ident) to (it.label to it.count) })
    addList(out, expanded, "places", "Места", TreeIcon.PLACE,
        data.places.map { NodeKey("places", ident = it.ident) to (it.label to it.count) })
    addList(out, expanded, "devices", "Устройства", TreeIcon.DEVICE,
        data.cameras.map { (make, model, count) -> NodeKey("devices", ident = cameraIdent(make, model)) to (cameraTitle(make, model) to count) })
    addCamera(out, data, expanded)
    out.add(TreeRow(NodeKey("screens"), "Скриншоты", data.screenshots, icon = TreeIcon.SCREENSHOT))
    addJunk(out, data, expanded)
    // Отрицательный счётчик — поиск дубликатов ещё не запускался, число не показывается.
    val dupKey = NodeKey("dups")
    // A negative duplicates value gives a null count, so the row shows only the "не искали" hint.
    out.add(TreeRow(dupKey, "Дубликаты", data.duplicates.takeIf { it >= 0 }, hint = "не искали",
        icon = TreeIcon.DUPLICATE))
    return out
}

/** Узел «Мусор» с разбивкой на фото и видео; при нулевом итоге не добавляется. */
private fun addJunk(out: MutableList<TreeRow>, data: TreeData, e: Set<NodeKey>) {
    // The total sums every kind in junkCounts, but only photo and video get child rows. For
    // example, {PHOTO: 3, VIDEO: 0} gives total 3 and a single "Фото" child.
    val total = data.junkCounts.values.sum(); if (total == 0) return
    val key = NodeKey("junk"); out.add(TreeRow(key, "Мусор", total, icon = TreeIcon.JUNK, hasChildren = true))
    if (key !in e) return
    listOf(Kinds.PHOTO to "Фото", Kinds.VIDEO to "Видео").forEach { (kind, title) ->
        val n = data.junkCounts[kind] ?: 0; if (n > 0)
            out.add(TreeRow(NodeKey("junk", ident = kind.toString()), title, n, depth = 1))
    }
}

/** Узел типа (видео/фото/прочее) → годы → месяцы. */
private fun addKind(out: MutableList<TreeRow>, data: TreeData, e: Set<NodeKey>,
                    section: String, kind: Int, title: String, icon: TreeIcon) {
    val total = data.kindTotal(kind)
    val key = NodeKey(section)
    out.add(TreeRow(key, title, total, icon = icon, hasChildren = total > 0))
    // A zero total returns early even when the key is expanded, so no empty year rows appear.
    if (total == 0 || key !in e) return
    val years = HashMap<Int, Int>()
    // counts is keyed by (kind, year, month). Entries for one kind are summed per year, so (PHOTO,
    // 2023, 5)=2 and (PHOTO, 2023, 7)=3 give 2023 → 5.
    for ((k, c) in data.counts) if (k.first == kind) years[k.second] = (years[k.second] ?: 0) + c
    // Years are listed newest first.
    for (y in years.keys.sortedDescending()) {
        val yk = NodeKey(section, year = y)
        out.add(TreeRow(yk, "$y", years[y], depth = 1, hasChildren = true))
        // Month rows appear only under an expanded year, latest month first, at depth 2.
        if (yk in e) data.counts.filterKeys { it.first == kind && it.second == y }
            .entries.sortedByDescending { it.key.third }
            .forEach { (mk, c) -> out.add(TreeRow(NodeKey(section, year = y, month = mk.third), Dates.monthName(mk.third), c, depth = 2)) }
    }
}

/** Ident узла камеры: просто тип вложения. */
fun cameraKindIdent(kind: Int): String = if (kind == Kinds.VIDEO) "video" else "photo"
/**
 * This is the inverse of cameraKindIdent. Any other ident yields null, which makes nodeTitle fall
 * back to plain "Камера".
 */
fun cameraKindOf(ident: String): Int? = when (ident) { "video" -> Kinds.VIDEO; "photo" -> Kinds.PHOTO; else -> null }

/** Узел «Камера». Под ним — тип вложения (видео/фото) → годы → месяцы. */
private fun addCamera(out: MutableList<TreeRow>, data: TreeData, e: Set<NodeKey>) {
    val key = NodeKey("camera"); val total = data.cameraTotal
    out.add(TreeRow(key, "Камера", total, icon = TreeIcon.CAMERA, hasChildren = total > 0))
    if (total == 0 || key !in e) return
    // Video is listed before photo. A kind with zero files is skipped entirely.
    for ((kind, title) in listOf(Kinds.VIDEO to "Видео", Kinds.PHOTO to "Фото")) {
        val t = data.cameraKindTotal(kind)
        if (t == 0) continue
        val ckey = NodeKey("camera", ident = cameraKindIdent(kind))
        val cicon = if (kind == Kinds.VIDEO) TreeIcon.FILM else TreeIcon.PHOTO
        out.add(TreeRow(ckey, title, t, depth = 1, icon = cicon, hasChildren = true))
        if (ckey !in e) continue
        val years = HashMap<Int, Int>()
        for ((k, c) in data.cameraCounts) if (k.first == kind) years[k.second] = (years[k.second] ?: 0) + c
        for (y in years.keys.sortedDescending()) {
            // Year and month keys carry the kind ident, so video 2023 and photo 2023 are distinct
            // keys and expand independently.
            val yk = NodeKey("camera", year = y, ident = cameraKindIdent(kind))
            out.add(TreeRow(yk, "$y", years[y], depth = 2, hasChildren = true))
            if (yk in e) data.cameraCounts.filterKeys { it.first == kind && it.second == y }
                .entries.sortedByDescending { it.key.third }
                .forEach { (mk, c) -> out.add(TreeRow(NodeKey("camera", year = y, month = mk.third, ident = cameraKindIdent(kind)), Dates.monthName(mk.third), c, depth = 3)) }
        }
    }
}

/** Узел-список (события/места/устройства): свои дочерние строки, если узел открыт. */
private fun addList(out: MutableList<TreeRow>, e: Set<NodeKey>, section: String, title: String,
                    icon: TreeIcon, children: List<Pair<NodeKey, Pair<String, Int>>>) {
    val key = NodeKey(section)
    // The count shown is the number of children, not a sum of their file counts.
    out.add(TreeRow(key, title, children.size, icon = icon, hasChildren = children.isNotEmpty()))
    if (key !in e) return
    children.forEach { (ck, info) -> out.add(TreeRow(ck, info.first, info.second, depth = 1)) }
}
