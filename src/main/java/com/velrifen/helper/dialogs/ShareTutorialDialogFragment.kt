/*
 * Builds a plain alert with the Share+ tutorial title and message and a single OK button;
 * newInstance takes no arguments.
 */
package com.velrifen.helper.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.velrifen.helper.R

/**
 * Explains Share+ once, before the Share+ dialog is first used.
 */
class ShareTutorialDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.share_tutorial_title)
            .setMessage(R.string.share_tutorial_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance() = ShareTutorialDialogFragment()
    }
}
