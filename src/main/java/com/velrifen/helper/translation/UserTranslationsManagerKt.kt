package com.velrifen.helper.translation

import android.app.Application

import com.velrifen.helper.utilities.HelperUtil

/**
 * Returns defaultText when there is no translator for the current locale or no translation for id.
 */
fun translatedText(id: String, defaultText: String): String{
    return UserTranslationsManager.getInstance(HelperUtil.appContext as Application).getCurrentLocalTranslator()?.getTranslationForId(id)?: defaultText
}
