/*
 * Defines the SQLite schema of the media index and the SQL fragments that writers and feed queries
 * share. DDL creates every table and index idempotently. The two upserts insert or refresh a file
 * stub keyed by its unique path, and keep extracted metadata only while size and mtime match the
 * stored row. SeenWriter compiles both upserts and binds their positional parameters in the column
 * order of each INSERT. Feed queries splice TS_SQL, CAMERA_WHERE, JUNK_SQL, NOT_JUNK, FIELDS and
 * an orderBy result into SQL that must alias files as f, because every fragment refers to f.
 */
package ru.daldevik.app.data

/**
 * Схема индекса: таблицы корней, файлов, избранного, вердиктов мусора,
 * журнала организации и локального реестра веб-альбомов.
 *
 * [VERSION] — версия схемы; DDL использует CREATE IF NOT EXISTS.
 */
object Schema {

    /**
     * File name of the SQLite database that holds every table created by DDL.
     */
    const val NAME = "index.db"
    /**
     * Every DDL statement is CREATE ... IF NOT EXISTS, so replaying DDL on an existing database
     * creates only the tables and indexes that are missing. A column added to a table definition
     * here does not reach a table that already exists.
     */
    const val VERSION = 4

    /**
     * These are the values of files.meta_ok, and idx_files_pending covers only rows with 0. If a
     * rescan reports the same size and mtime, the upserts keep the stored meta_ok even though the
     * stub binds a new one. If size goes from 1000 to 1200, meta_ok takes the bound value, so the
     * row becomes pending again and re-enters the partial index.
     */
    const val META_PENDING = 0
    /**
     * SeenWriter.put binds this value for kind OTHER, so new or changed rows of that kind start
     * outside the pending index.
     */
    const val META_DONE = 1
    /**
     * A failed row holds 2, not 0, so it stays out of idx_files_pending. Both upserts keep that 2
     * for as long as size and mtime are unchanged, so the row leaves the failed state only when
     * the file itself changes.
     */
    const val META_FAILED = 2

    /** Правило «текущей даты» в SQL — то же предпочтение, что в Dates.effectiveTs:
     *  дата из имени, затем дата съёмки, затем mtime. */
    const val TS_SQL = "COALESCE(f.name_ts, f.shot_ts, f.mtime)"

    /** Фото и видео с камеры: не скриншоты, из DCIM или с известным производителем камеры. */
    const val CAMERA_WHERE =
        "f.kind IN (0, 1) AND f.is_screenshot = 0 AND (f.path LIKE '%/DCIM/%' OR f.cam_make <> '')"

    /** Явный вердикт из junk_marks приоритетнее эвристики f.junk; избранное
     *  пересиливает обоих. */
    const val JUNK_SQL =
        "(COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 " +
        "AND NOT EXISTS (SELECT 1 FROM favorites jf WHERE jf.path = f.path))"

    /** Колонки ленты в фиксированном порядке. */
    const val FIELDS =
        "f.id, f.path, f.name, f.kind, f.size, f.mtime, f.shot_ts, f.duration,\n             " +
        "f.name_ts,\n             " +
        "f.width, f.height, f.cam_make, f.cam_model, f.gps_lat, f.gps_lon,\n             " +
        "f.is_screenshot, f.dhash, f.sha1, f.media_id, f.volume,\n             " +
        "EXISTS (SELECT 1 FROM favorites fv WHERE fv.path = f.path) AS favorite,\n             " +
        "$JUNK_SQL AS junk"

    /** Отрицание [JUNK_SQL]: отсутствие вердикта и эвристики = «не мусор». */
    const val NOT_JUNK =
        "NOT (COALESCE((SELECT jm.verdict FROM junk_marks jm WHERE jm.path = f.path), f.junk, 0) = 1 " +
        "AND NOT EXISTS (SELECT 1 FROM favorites jf WHERE jf.path = f.path))"

    /** Upsert стаба фото/видео из MediaStore. Если size и mtime не изменились,
     *  уже извлечённые метаданные сохраняются; иначе сбрасываются на новые значения. */
    const val UPSERT_MEDIA = """
        INSERT INTO files (root_id, path, name, name_lc, kind, size, mtime, shot_ts, y, m,
                           width, height, duration, media_id, volume, gen, meta_ok, name_ts)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(path) DO UPDATE SET
            gen      = excluded.gen,
            root_id  = excluded.root_id,
            name     = excluded.name,
            name_lc  = excluded.name_lc,
            name_ts  = excluded.name_ts,
            kind     = excluded.kind,
            media_id = COALESCE(excluded.media_id, files.media_id),
            volume   = excluded.volume,
            meta_ok  = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.meta_ok ELSE excluded.meta_ok END,
            shot_ts  = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN COALESCE(files.shot_ts, excluded.shot_ts) ELSE excluded.shot_ts END,
            y        = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.y ELSE excluded.y END,
            m        = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.m ELSE excluded.m END,
            width    = CASE WHEN files.width  > 0 THEN files.width  ELSE excluded.width END,
            height   = CASE WHEN files.height > 0 THEN files.height ELSE excluded.height END,
            duration = COALESCE(files.duration, excluded.duration),
            dhash    = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.dhash ELSE NULL END,
            sha1     = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.sha1 ELSE '' END,
            junk     = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.junk ELSE NULL END,
            size     = excluded.size,
            mtime    = excluded.mtime
    """

    /** Upsert стаба файла, найденного обходом каталогов (без данных MediaStore).
     *  При изменившихся size/mtime извлечённые метаданные сбрасываются. */
    const val UPSERT_SEEN = """
        INSERT INTO files (root_id, path, name, name_lc, kind, size, mtime, y, m, gen, meta_ok,
                           name_ts)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT(path) DO UPDATE SET
            gen      = excluded.gen,
            root_id  = excluded.root_id,
            name     = excluded.name,
            name_lc  = excluded.name_lc,
            name_ts  = excluded.name_ts,
            kind     = excluded.kind,
            meta_ok  = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.meta_ok ELSE excluded.meta_ok END,
            shot_ts  = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.shot_ts ELSE NULL END,
            y        = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.y ELSE excluded.y END,
            m        = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.m ELSE excluded.m END,
            duration = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.duration ELSE NULL END,
            dhash    = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.dhash ELSE NULL END,
            sha1     = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.sha1 ELSE '' END,
            junk     = CASE WHEN files.size = excluded.size AND files.mtime = excluded.mtime
                            THEN files.junk ELSE NULL END,
            size     = excluded.size,
            mtime    = excluded.mtime
    """

    /**
     * The statements are applied in list order, so roots comes before files and fav_albums before
     * favorites, as their REFERENCES clauses need. The ON DELETE CASCADE links take effect only
     * while SQLite foreign key enforcement is on for the connection. favorites, junk_marks and
     * web_album_files are keyed by path text, not by files.id, so a favorite or a verdict outlives
     * the deletion of its files row. idx_files_junk_null tracks rows whose heuristic junk is NULL,
     * which is the state both upserts give a file whose size or mtime changed.
     */
    val DDL = listOf(
        """CREATE TABLE IF NOT EXISTS roots (
    id           INTEGER PRIMARY KEY,
    path         TEXT NOT NULL UNIQUE,
    last_scan_ts INTEGER,
    gen          INTEGER NOT NULL DEFAULT 0
)""",
        """CREATE TABLE IF NOT EXISTS files (
    id            INTEGER PRIMARY KEY,
    root_id       INTEGER NOT NULL REFERENCES roots(id) ON DELETE CASCADE,
    path          TEXT NOT NULL UNIQUE,
    name          TEXT NOT NULL,
    name_lc       TEXT NOT NULL DEFAULT '',
    kind          INTEGER NOT NULL,
    size          INTEGER NOT NULL,
    mtime         INTEGER NOT NULL,
    shot_ts       INTEGER,
    name_ts       INTEGER,
    y             INTEGER NOT NULL DEFAULT 0,
    m             INTEGER NOT NULL DEFAULT 0,
    duration      REAL,
    width         INTEGER NOT NULL DEFAULT 0,
    height        INTEGER NOT NULL DEFAULT 0,
    cam_make      TEXT NOT NULL DEFAULT '',
    cam_model     TEXT NOT NULL DEFAULT '',
    gps_lat       REAL,
    gps_lon       REAL,
    is_screenshot INTEGER NOT NULL DEFAULT 0,
    dhash         INTEGER,
    sha1          TEXT NOT NULL DEFAULT '',
    media_id      INTEGER,
    junk          INTEGER,
    volume        TEXT NOT NULL DEFAULT '',
    meta_ok       INTEGER NOT NULL DEFAULT 0,
    gen           INTEGER NOT NULL DEFAULT 0
)""",
        "CREATE INDEX IF NOT EXISTS idx_files_root_kind ON files(root_id, kind)",
        "CREATE INDEX IF NOT EXISTS idx_files_ym ON files(root_id, kind, y, m)",
        "CREATE INDEX IF NOT EXISTS idx_files_pending ON files(root_id) WHERE meta_ok = 0",
        "CREATE INDEX IF NOT EXISTS idx_files_gps ON files(root_id) WHERE gps_lat IS NOT NULL",
        "CREATE INDEX IF NOT EXISTS idx_files_junk_null ON files(root_id) WHERE junk IS NULL",
        // Избранное: альбомы и их содержимое.
        """CREATE TABLE IF NOT EXISTS fav_albums (
    id   INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    ts   INTEGER NOT NULL DEFAULT 0
)""",
        """CREATE TABLE IF NOT EXISTS favorites (
    path     TEXT NOT NULL,
    album_id INTEGER NOT NULL REFERENCES fav_albums(id) ON DELETE CASCADE,
    ts       INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (path, album_id)
)""",
        "CREATE INDEX IF NOT EXISTS idx_fav_album ON favorites(album_id)",
        // Явные вердикты «мусор / не мусор» по пути; выигрывают у эвристики f.junk.
        """CREATE TABLE IF NOT EXISTS junk_marks (
    path    TEXT NOT NULL PRIMARY KEY,
    verdict INTEGER NOT NULL,
    ts      INTEGER NOT NULL DEFAULT 0
)""",
        // Журнал организации: партия перемещений.
        """CREATE TABLE IF NOT EXISTS organize_batches (
    id      INTEGER PRIMARY KEY,
    ts      INTEGER NOT NULL,
    root_id INTEGER,
    target  TEXT NOT NULL DEFAULT '',
    moved   INTEGER NOT NULL DEFAULT 0
)""",
        // Отдельные перемещения партии: откуда и куда.
        """CREATE TABLE IF NOT EXISTS organize_moves (
    batch_id INTEGER NOT NULL REFERENCES organize_batches(id) ON DELETE CASCADE,
    src      TEXT NOT NULL,
    dst      TEXT NOT NULL
)""",
        "CREATE INDEX IF NOT EXISTS idx_moves_batch ON organize_moves(batch_id)",
        // Локальный реестр веб-альбомов: шапка альбома и его состав.
        """CREATE TABLE IF NOT EXISTS web_albums (
    code       TEXT PRIMARY KEY,
    admin_key  TEXT NOT NULL DEFAULT '',
    url        TEXT NOT NULL DEFAULT '',
    title      TEXT NOT NULL DEFAULT '',
    fav_name   TEXT NOT NULL DEFAULT '',
    created_ts INTEGER NOT NULL DEFAULT 0,
    expires_ts INTEGER,
    files      INTEGER NOT NULL DEFAULT 0,
    bytes      INTEGER NOT NULL DEFAULT 0
)""",
        "CREATE INDEX IF NOT EXISTS idx_web_fav ON web_albums(fav_name)",
        """CREATE TABLE IF NOT EXISTS web_album_files (
    code TEXT NOT NULL REFERENCES web_albums(code) ON DELETE CASCADE,
    path TEXT NOT NULL,
    sha1 TEXT NOT NULL DEFAULT '',
    size INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (code, path)
)""",
        "CREATE INDEX IF NOT EXISTS idx_web_files_path ON web_album_files(path)"
    )

    /**
     * Maps a sort mode to an ORDER BY body that is pasted into feed SQL, so each value depends on
     * the files alias f. Every mode except name_asc breaks ties on name_lc. For example, two files
     * of size 2048 named "B.jpg" and "a.jpg" come out as a.jpg first, because name_lc stores the
     * lowercased name. Keys match exactly, so orderBy("DATE_DESC") falls back to date_desc.
     */
    val SORT_SQL = mapOf(
        "date_desc" to "$TS_SQL DESC, f.name_lc",
        "date_asc" to "$TS_SQL ASC, f.name_lc",
        "size_desc" to "f.size DESC, f.name_lc",
        "size_asc" to "f.size ASC, f.name_lc",
        "name_asc" to "f.name_lc ASC")

    /** Неизвестный mode → date_desc. */
    fun orderBy(mode: String): String = SORT_SQL[mode] ?: SORT_SQL.getValue("date_desc")
}
