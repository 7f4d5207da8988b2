package com.velrifen.helper.translation

import android.app.Application
import android.database.DatabaseUtils
import com.velrifen.helper.dbagents.VelriFenDAO
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TABLE_LANGUAGE
import com.velrifen.helper.dbagents.VelriFenDatabaseHelper.Companion.TABLE_TRANSLATION
import com.velrifen.helper.dbagents.getStringOf
import com.velrifen.helper.models.ApplicationLanguage

/**
 * The translations and content languages the last sync stored.
 */
class TranslationsStore private constructor(private val application: Application) {

    /**
     * Null when code is null or the sync stored no translation in that locale.
     */
    fun getTranslatorForLocale(code: String?): LocaleTranslator? {
        if (code == null) return null
        val db = VelriFenDatabaseHelper.getInstance(application).readableDatabase
        val count = DatabaseUtils.queryNumEntries(db, TABLE_TRANSLATION, "locale_code = ?", arrayOf(code))
        return if (count > 0) LocaleTranslator(application, code) else null
    }

    /**
     * Null when the sync stored no languages.
     */
    fun getContentLanguages(): List<ApplicationLanguage>? =
        VelriFenDAO.query(application, TABLE_LANGUAGE, null, null, "rowid") {
            ApplicationLanguage(it.getStringOf("code"), it.getStringOf("name"))
        }.takeIf { it.isNotEmpty() }

    companion object {
        private var instance: TranslationsStore? = null

        /**
         * One store per application (a new one when the application changes, as between tests).
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): TranslationsStore =
            instance?.takeIf { it.application === application }
                ?: TranslationsStore(application).also { instance = it }
    }
}
