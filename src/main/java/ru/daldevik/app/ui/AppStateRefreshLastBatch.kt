/*
 * Fetches the latest OrganizeBatch recorded in db for path's root; may be null.
 */
package ru.daldevik.app.ui

import ru.daldevik.app.data.OrganizeBatch
import ru.daldevik.app.data.getOrCreateRoot
import ru.daldevik.app.data.lastOrganizeBatch

suspend fun AppState.refreshLastBatch(path: String): OrganizeBatch? = db.lastOrganizeBatch(db.getOrCreateRoot(path))
