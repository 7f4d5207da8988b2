package com.velrifen.helper.extensions

import androidx.databinding.Observable

/** Hand-written binding: applies the value now and on every change. */
fun <T : Observable> T.bindTo(apply: (T) -> Unit) {
    apply(this)
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) = apply(this@bindTo)
    })
}
