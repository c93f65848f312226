/*
 * Wraps a Compose MutableState so that UI observing it also persists to the standard preferences.
 * The initial value comes from read, falling back to the default supplied by the caller. Every
 * assignment updates the in-memory state first and then writes through write. refresh reloads from
 * storage without writing back. AppPrefs.init must run before construction.
 */
package ch.dranera.taporder.core

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Observable state backed by SharedPreferences: read on creation and on
 * [refresh], written on every assignment.
 */
class AppStorageState<T>(
    val key: String,
    private val defaultValue: T,
    private val read: (SharedPreferences, String, T) -> T,
    private val write: (SharedPreferences.Editor, String, T) -> Unit,
) : MutableState<T> {
    private val prefs: SharedPreferences get() = AppPrefs.standard
    /**
     * Reading at construction touches AppPrefs.standard, so creating this before AppPrefs.init
     * fails on the uninitialized context.
     */
    private val inner: MutableState<T> = mutableStateOf(read(prefs, key, defaultValue))

    override var value: T
        get() = inner.value
        set(newValue) {
            inner.value = newValue
            // apply commits asynchronously; observers already see newValue because the inner state
            // was set first.
            prefs.edit().let { editor ->
                write(editor, key, newValue)
                editor.apply()
            }
        }

    override fun component1(): T = value

    /**
     * Routes through value, so a setter obtained by destructuring still persists the change.
     */
    override fun component2(): (T) -> Unit = { newValue ->
        value = newValue
    }

    /**
     * Use after the preferences were changed elsewhere; only the in-memory copy is updated.
     */
    fun refresh() {
        inner.value = read(prefs, key, defaultValue)
    }
}
