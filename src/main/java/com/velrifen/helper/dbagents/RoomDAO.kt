/*
 * Looks up one table_room row by _id and maps its button title; returns null when absent.
 */
package com.velrifen.helper.dbagents

import android.content.Context
import com.velrifen.helper.models.Room

object RoomDAO {

    fun getRoomForId(context: Context, id: String): Room? =
        VelriFenDAO.query(context, VelriFenDatabaseHelper.TABLE_ROOM, "_id = ?", arrayOf(id), null) {
            Room(it.getStringOf("_id"), it.getStringOf("button_title"))
        }.firstOrNull()
}
