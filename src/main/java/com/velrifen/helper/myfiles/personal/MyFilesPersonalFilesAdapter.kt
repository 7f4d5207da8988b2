/*
 * Lists the personal files from PersonalFileDAO, each shown through a PersonalFileItemPresenter.
 * The presenter titles the row by its stored name, or the file's own name, and on a tap opens the
 * local file through a FileProvider URI in a chooser. Rows carry no subtitle, image or content id,
 * and fall back to the my_files_private drawable.
 */
package com.velrifen.helper.myfiles.personal

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.velrifen.helper.R
import com.velrifen.helper.contentitem.ContentItemPresenterDelegate
import com.velrifen.helper.contentitem.ContentItemRecyclerAdapter
import com.velrifen.helper.utilities.S3Item

import java.io.File

/**
 * The user's personal files, by name.
 */
class MyFilesPersonalFilesAdapter(context: Context) :
    ContentItemRecyclerAdapter<PersonalFile, PersonalFileItemPresenter>({ PersonalFileItemPresenter(context) }) {

    init {
        // Read once at construction; the DAO leaves out files marked for deletion.
        setContentItems(PersonalFileDAO.getPersonalFiles(context))
    }
}

/**
 * A personal file row; tapping it opens the local file in an app the user picks.
 */
class PersonalFileItemPresenter(private val context: Context) : ContentItemPresenterDelegate<PersonalFile> {

    /**
     * Set by bind, which must run before title or itemClicked.
     */
    private lateinit var file: PersonalFile

    override fun bind(item: PersonalFile) {
        file = item
    }

    /**
     * For example, a null fileName with filePath "/a/report.pdf" gives "report.pdf".
     */
    override fun title(): String = file.fileName ?: File(file.filePath).name

    override fun subtitle(): String? = null

    override fun s3Image(): S3Item.S3URL? = null

    override fun contentId(): String? = null

    override fun errorImageResource(): Int? = R.drawable.my_files_private

    override fun itemClicked() {
        val local = File(file.filePath)
        // The authority must match a declared FileProvider, and a file outside its configured
        // paths makes this throw.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", local)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(local.extension) ?: "*/*"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets a non-activity context start the chooser, and the read grant lets the
        // chosen app open the URI.
        context.startActivity(Intent.createChooser(view, title()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
