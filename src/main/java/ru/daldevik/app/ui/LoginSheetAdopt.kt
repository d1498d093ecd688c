/*
 * Sends the picked install ids as a list to the API's adopt call.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.net.ShareApi

internal suspend fun loginSheetAdopt(api: ShareApi, picked: MutableState<Set<String>>) =
    api.adopt(picked.value.toList())
