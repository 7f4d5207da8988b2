/*
 * Exposes a cursor's remaining rows as a lazy sequence; each element is the same cursor, advanced
 * one row per step.
 */
package com.velrifen.helper.extensions

import android.database.Cursor

import kotlin.sequences.Sequence
import kotlin.sequences.generateSequence

fun Cursor.mapUntilComplete(): Sequence<Cursor> =
    generateSequence { if (moveToNext()) this else null }
