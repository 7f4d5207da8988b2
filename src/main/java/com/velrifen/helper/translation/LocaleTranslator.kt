package com.velrifen.helper.translation

import android.content.Context
import com.velrifen.helper.dbagents.VelriFenDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TABLE_TRANSLATION
import com.velrifen.helper.dbagents.getStringOf

/**
 * Reads the stored translations of one locale.
 */
class LocaleTranslator(private val context: Context, val localeCode: String) {

    /**
     * The text of content id in this locale: of fieldName, or when it is null of the content's
     * first stored field. Null when there is none.
     */
    @JvmOverloads
    fun getTranslationForId(id: String, fieldName: String? = null): String? {
        val selection = "content_id = ? AND locale_code = ?" + if (fieldName == null) "" else " AND field_name = ?"
        val args = listOfNotNull(id, localeCode, fieldName).toTypedArray()
        return VelriFenDAO.query(context, TABLE_TRANSLATION, selection, args, "rowid") { it.getStringOf("text") }
            .firstOrNull()
    }
}
