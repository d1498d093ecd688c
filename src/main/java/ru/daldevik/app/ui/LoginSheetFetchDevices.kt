/*
 * Checks the emailed code against the current email and returns the devices the API reports.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.net.KnownDevice
import ru.daldevik.app.net.ShareApi

internal suspend fun loginSheetFetchDevices(api: ShareApi, email: MutableState<String>,
        code: MutableState<String>): List<KnownDevice> =
    api.verify(email.value, code.value)
