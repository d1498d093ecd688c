/*
 * Open base exception that only passes a message to Exception, so subclasses such as NeedLogin can
 * be caught together.
 */
package ru.daldevik.app.net

open class ShareError(message: String) : Exception(message)
