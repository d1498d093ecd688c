package ru.daldevik.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper с транзакциями для записи и чтения.
 * Один процесс — одна открытая БД, включён WAL.
 */
class Db private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, Schema.NAME, null, Schema.VERSION) {

    /** Выставляется при обновлении БД: у старых строк нет `name_ts`, их нужно дозаполнить. */
    @Volatile var needNameTsBackfill: Boolean = false

    /**
     * WAL must be switched on before the first getWritableDatabase/getReadableDatabase call, so it
     * is set here in the constructor.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // onConfigure runs for every connection before onCreate/onUpgrade, so foreign keys are
        // enforced during migrations too.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        for (s in Schema.DDL) db.execSQL(s)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // ALTER может упасть с "duplicate column", если колонка уже есть — ошибка игнорируется.
        if (oldVersion < 4) {
            // The flag is raised even if ALTER failed because the column already exists, so old
            // rows still get backfilled.
            runCatching { db.execSQL("ALTER TABLE files ADD COLUMN name_ts INTEGER") }
            needNameTsBackfill = true
        }
        if (oldVersion < 2) {
            runCatching { db.execSQL("ALTER TABLE files ADD COLUMN junk INTEGER") }
            Schema.DDL.filter { it.contains("junk_marks") || it.contains("idx_files_junk_null") }
                .forEach { db.execSQL(it) }
        }
        if (oldVersion < 3) {
            Schema.DDL.filter { it.contains("web_album") }.forEach { db.execSQL(it) }
        }
    }

    val w: SQLiteDatabase get() = writableDatabase
    val r: SQLiteDatabase get() = readableDatabase

    /** Транзакция записи. */
    inline fun <T> transaction(body: (SQLiteDatabase) -> T): T {
        // If body throws, setTransactionSuccessful is skipped and endTransaction rolls everything
        // back.
        val db = w
        db.beginTransaction()
        try {
            val out = body(db)
            db.setTransactionSuccessful()
            return out
        } finally { db.endTransaction() }
    }

    /** Неэксклюзивная транзакция — для согласованного чтения несколькими SELECT. */
    inline fun <T> readTransaction(body: (SQLiteDatabase) -> T): T {
        // Uses the writable connection because the transaction has to be begun there;
        // non-exclusive keeps other readers unblocked under WAL.
        val db = w
        db.beginTransactionNonExclusive()
        try { return body(db).also { db.setTransactionSuccessful() } }
        finally { db.endTransaction() }
    }

    companion object {
        @Volatile private var instance: Db? = null
        fun get(ctx: Context): Db =
            instance ?: synchronized(this) {
                // Second check under the lock so concurrent first callers share one instance;
                // applicationContext avoids holding an Activity.
                instance ?: Db(ctx).also { instance = it }
            }
    }
}
