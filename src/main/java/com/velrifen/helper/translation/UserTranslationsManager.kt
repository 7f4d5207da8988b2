/*
 * Keeps a user's language choices in the default shared preferences and gets translators from a
 * shared TranslationsStore. The preferred locale code picks the translator used by translatedText.
 * Content languages are stored as one Gson-serialized list, which the add and remove methods read,
 * change and write back whole. One lazily created instance is shared through getInstance.
 */
package com.velrifen.helper.translation

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.velrifen.helper.models.ApplicationLanguage
import com.velrifen.helper.utilities.HelperUtil

class UserTranslationsManager private constructor(
    private val translationsStore: TranslationsStore,
    private val sharedPreferences: SharedPreferences
) {

    val preferredLocaleCode: String?
        get() = sharedPreferences.getString(KEY_PREFERRED_LOCALE_CODE, DEFAULT_LOCALE_US)

    private val defaultLocalCode: String
        get() = DEFAULT_LOCALE_US

    fun getDefaultLocalTranslator(): LocaleTranslator? {
        return translationsStore.getTranslatorForLocale(defaultLocalCode)
    }

    fun getCurrentLocalTranslator(): LocaleTranslator? {
        return translationsStore.getTranslatorForLocale(preferredLocaleCode)

    }

    fun setLocalePreference(langCode: String) {
        sharedPreferences.edit().putString(KEY_PREFERRED_LOCALE_CODE, langCode).apply()
    }

    fun getSavedContentLanguges(): List<ApplicationLanguage> {
        val languages = sharedPreferences.getString(KEY_SAVED_CONTENT_LANGUAGES, null)
        val langs = if(languages!=null){
            Gson().fromJson(languages,SavedContentLanguges::class.java)
        }else{
            null
        }
        // When nothing is saved or the JSON parses to null, the store's content languages are
        // used, or an empty list if the store has none, so the first add or remove starts from
        // that list.
        return if (langs == null) translationsStore.getContentLanguages() ?: listOf() else langs.contentLanguages

    }
    fun addContentLanguage(applicationLanguage: ApplicationLanguage){
        val savedLanguages = getSavedContentLanguges()
        // Duplicates are not checked, so adding a language already in the list stores it twice.
        val newLanguages = savedLanguages + applicationLanguage
        sharedPreferences.edit().putString(KEY_SAVED_CONTENT_LANGUAGES,Gson().toJson(SavedContentLanguges(newLanguages))).commit()
    }
    fun removeContentLanguage(applicationLanguage: ApplicationLanguage){
        val savedLanguages = getSavedContentLanguges()
        // subtract returns a set, so this also collapses duplicate entries, and
        // ApplicationLanguage equality decides what matches.
        val newLanguages = savedLanguages.subtract(listOf(applicationLanguage))
        sharedPreferences.edit().putString(KEY_SAVED_CONTENT_LANGUAGES,Gson().toJson(SavedContentLanguges(newLanguages.toList()))).commit()
    }
    fun setContentLanguages(applicationLanguages: List<ApplicationLanguage>){
        sharedPreferences.edit().putString(KEY_SAVED_CONTENT_LANGUAGES,Gson().toJson(SavedContentLanguges(applicationLanguages))).commit()

    }


    companion object {
        private const val DEFAULT_LOCALE_US = "eng"
        private const val KEY_PREFERRED_LOCALE_CODE = "preferred_locale_code"
        private const val KEY_SAVED_CONTENT_LANGUAGES = "saved_content_languages"

        private var instance: UserTranslationsManager? = null

        @JvmStatic
        fun getInstance(application: Application): UserTranslationsManager {
            // The first call picks the store and preferences, and later calls ignore their
            // argument.
            if (instance == null) {
                val translationsStore = TranslationsStore.getInstance(application)
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
                instance = UserTranslationsManager(translationsStore, sharedPreferences)
            }
            return instance as UserTranslationsManager
        }
    }


}

/**
 * Falls back to defaultText when there is no translator for the preferred code or it has no entry
 * for id, and the cast throws unless appContext is an Application.
 */
fun translatedText(id: String, defaultText: String): String{
    return UserTranslationsManager.getInstance(HelperUtil.appContext as Application).getCurrentLocalTranslator()?.getTranslationForId(id)?: defaultText
}
