/*
 * Calls api().logout(); returns null on success, or the exception message prefixed with fixed
 * text.
 */
package ru.daldevik.app.ui

suspend fun AppState.logoutError(): String? = try { api().logout(); null } catch (e: Exception) { "Не получилось: ${e.message}" }
