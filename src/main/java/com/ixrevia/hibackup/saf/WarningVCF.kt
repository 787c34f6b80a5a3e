package com.ixrevia.hibackup.saf

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixrevia.hibackup.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Asks what to do with a contacts file that reached the phone: merge its contacts or leave it.
 * Its Accounts button runs onSettingsClick and leaves the question open.
 */
class WarningVCF(private val fileName: String) {
    var onSettingsClick: (() -> Unit)? = null

    /** Shows the question and waits for the answer; closing it otherwise is Skip. */
    suspend fun show(manager: FragmentManager, tag: String): VCFAction =
        suspendCancellableCoroutine { cont ->
            val dialog = Dialog()
            dialog.fileName = fileName
            dialog.onSettingsClick = onSettingsClick
            dialog.onAnswer = { if (cont.isActive) cont.resume(it) }
            cont.invokeOnCancellation { dialog.dismissAllowingStateLoss() }
            dialog.show(manager, tag)
        }

    class Dialog : DialogFragment() {
        var fileName = ""
        var onSettingsClick: (() -> Unit)? = null
        var onAnswer: ((VCFAction) -> Unit)? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog =
            AlertDialog.Builder(requireContext())
                .setTitle(fileName)
                .setMessage(getString(R.string.detect_vcf) + "\n\n" + getString(R.string.vcf_account_tip))
                .setPositiveButton(R.string.vcf_merge) { _, _ -> answer(VCFAction.Merge) }
                .setNegativeButton(R.string.vcf_skip) { _, _ -> answer(VCFAction.Skip) }
                .setNeutralButton(R.string.account_settings, null)
                .create().apply {
                    // set after showing, so that the button does not close the dialog
                    setOnShowListener {
                        getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { onSettingsClick?.invoke() }
                    }
                }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            answer(VCFAction.Skip)
        }

        private fun answer(action: VCFAction) {
            val answer = onAnswer
            onAnswer = null
            answer?.invoke(action)
        }
    }
}
