/*
 * Gives every Context the same preferences DataStore by always going through the application
 * context, so activities and services read and write one file.
 */
package com.mitador.spectre.companion

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore for the process, backed by the "settings" preferences
 * file. It is named apart from getDataStore, whose JVM signature its getter would otherwise take.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

fun Context.getDataStore(): DataStore<Preferences> = applicationContext.settingsDataStore
