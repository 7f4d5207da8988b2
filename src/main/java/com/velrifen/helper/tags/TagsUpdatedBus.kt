/*
 * Turns change signals into fresh tag lists: tagsUpdated pushes into a subject seeded with true,
 * and each listenForTagUpdates subscriber reloads the visible tags on an IO thread for the latest
 * signal and every later one, receiving the lists on the main thread.
 */
package com.velrifen.helper.tags

import android.content.Context

import com.velrifen.helper.dbagents.TagDAO
import com.velrifen.helper.models.Tag

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object TagsUpdatedBus {

    private val tagsUpdatedPublisher: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)

    fun tagsUpdated(){
        tagsUpdatedPublisher.onNext(true)
    }

    fun listenForTagUpdates(context: Context): Flowable<List<Tag>> {
        return tagsUpdatedPublisher.toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.io())
            .map {
                // The signal value is ignored, and each signal triggers a full reload.
                TagDAO.getAllVisibleTags(context)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }


}
