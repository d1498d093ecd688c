/*
 * A ShareError subclass adding only its message, so any handler that catches ShareError also
 * catches it.
 */
package ru.daldevik.app.net

class NeedLogin(message: String) : ShareError(message)
