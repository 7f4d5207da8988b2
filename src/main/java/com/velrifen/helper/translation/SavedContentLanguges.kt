package com.velrifen.helper.translation

import com.velrifen.helper.models.ApplicationLanguage

/**
 * The user's content languages as UserTranslationsManager saves them (Gson).
 */
data class SavedContentLanguges(val contentLanguages: List<ApplicationLanguage>)
