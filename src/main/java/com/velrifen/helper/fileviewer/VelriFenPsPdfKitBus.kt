/*
 * Broadcasts document-change signals; each listener re-checks its own PDF document's modified flag
 * whenever a signal arrives and gets the result on the main thread.
 */
package com.velrifen.helper.fileviewer

import com.pspdfkit.document.PdfDocument

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object VelriFenPsPdfKitBus {

    /**
     * Holds a starting value, so every new listener gets one check right away on subscribing.
     */
    private val documentUpdatedPublisher: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)


    fun documentUpdated() {
        // The emitted value is discarded by the map in listenForDocumentUpdates; only the signal's
        // arrival matters.
        documentUpdatedPublisher.onNext(false)
    }

    fun listenForDocumentUpdates(document: PdfDocument): Flowable<Boolean> {
        return documentUpdatedPublisher
            .toFlowable(BackpressureStrategy.BUFFER)
            .map { document.wasModified() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
