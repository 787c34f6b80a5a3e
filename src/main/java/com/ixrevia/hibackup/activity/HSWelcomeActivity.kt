/*
 * Shows a welcome screen that, on first launch, asks the user to accept a service protocol and
 * privacy policy before the app goes on. The dialog text contains two tappable phrases, and each
 * opens HSWebViewActivity with its own URL and title. Agreeing stores a flag in SP so later
 * launches skip the dialog, while refusing ends the process. Control runs onCreate → showTipDialog
 * → showProtocol or startAll → initAll → allJumpEntry → redirectToMainActivity. initAll sets
 * goMainPage to true right before allJumpEntry reads it, and the last step opens MainActivity
 * after one second.
 */
package com.ixrevia.hibackup.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.SP
import com.ixrevia.hibackup.utils.UmAppUtil
import com.ixrevia.hibackup.view.CustomDialog

class HSWelcomeActivity : Activity() {

    /**
     * Set to true only in initAll, and allJumpEntry navigates only when it is true.
     */
    private var goMainPage = false

    companion object {
        const val TAG = "WelcomeActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        showTipDialog()
    }

    fun showTipDialog(){
        // The flag is written only by the agree handler, so with the false default the dialog
        // appears on every launch until the user agrees once.
        val showedProtocol = SP.get("showedProtocol", false)
        if (showedProtocol){
            startAll()
        }else{
            showProtocol()
        }
    }

    private fun showProtocol() {
        val allText = getString(R.string.protocol_and_policy)
        val protocolText = getString(R.string.service_protocol)
        val policyText = getString(R.string.privacy_policy_1)
        // indexOf gives -1 when the phrase is absent from the combined text. A span is set
        // wherever the phrase starts, position 0 included.
        val protocolIndex = allText.indexOf(protocolText)
        val policyIndex = allText.indexOf(policyText)
        val spannableString = SpannableString(allText)
        // The span runs from the start index to start plus length, end exclusive. For example, a
        // 6-character phrase found at 4 covers characters 4 to 9.
        if(protocolIndex >= 0) {
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@HSWelcomeActivity, HSWebViewActivity::class.java)
                        intent.putExtra("url", "https://app.example/web/policy/yhsm.html")
                        intent.putExtra("title", getString(R.string.user_protocol))
                        startActivity(intent)
                    }

                    // Draws the phrase in the c_51A3FF colour with no underline instead of the
                    // default link style.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = resources.getColor(R.color.c_51A3FF)
                        ds.isUnderlineText = false//false代表不显示下划线
                    }
                },
                protocolIndex,
                protocolIndex + protocolText.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        if (policyIndex >= 0){
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(this@HSWelcomeActivity, HSWebViewActivity::class.java)
                    intent.putExtra("url", "https://app.example/web/policy/private.html")
                    intent.putExtra("title", getString(R.string.privacy_policy))
                    startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.c_51A3FF)
                    ds.isUnderlineText = false
                }
            },policyIndex,policyIndex + policyText.length,Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // The first lambda handles the agree button and the trailing lambda handles the
        // not-agree-and-exit button.
        DialogUtil.AlertTypeDialog(this,
            CustomDialog.DialogType.BIND_TYPE,
            getString(R.string.warm_prompt),
            spannableString,
            R.string.agree,
            R.string.not_agree_exit,
            { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                // The flag is saved before startAll so that the next launch goes straight to
                // initialisation even if this one is interrupted during the delayed redirect.
                SP.set("showedProtocol", true)
                startAll()
                UmAppUtil.onPrivacyEvent("隐私弹窗-同意")
            }
        ) { dialog: DialogInterface, which: Int ->
            UmAppUtil.onPrivacyEvent("隐私弹窗-不同意并退出")
            // System.exit ends the whole process rather than just finishing this activity, so no
            // other screen is shown.
            System.exit(0);
        }
    }

    private fun startAll(){
        initAll()
    }
    private fun initAll(){
        // Calls initSDK only when HSApplication.isInitSDK is false, so it is skipped if an earlier
        // path already ran it.
        if(!HSApplication.isInitSDK){
            HSApplication.getInstance().initSDK()
        }
        goMainPage = true
        allJumpEntry()
    }

    private fun allJumpEntry(){
        if (goMainPage){
            redirectToMainActivity()
        }
    }

    private fun redirectToMainActivity() {
        // The one-second delay keeps the welcome layout visible. After finish,
        // overridePendingTransition(0, 0) turns off the transition animation for the switch to
        // MainActivity.
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
            overridePendingTransition(0, 0)
        }, 1000)
    }
}
