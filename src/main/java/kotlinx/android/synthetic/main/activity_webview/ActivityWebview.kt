// Written by hand for the view properties that the Kotlin Android Extensions plugin generated
// from layout activity_webview (Kotlin 2 has no such plugin): one per view HSWebViewActivity uses.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrevia.hibackup.R

val Activity.tvFailRetry: TextView get() = findViewById(R.id.tvFailRetry)
val Activity.linear_content: LinearLayout get() = findViewById(R.id.linear_content)
val Activity.rlFail: RelativeLayout get() = findViewById(R.id.rlFail)
val Activity.rlLoading: RelativeLayout get() = findViewById(R.id.rlLoading)
val Activity.ivLoading: ImageView get() = findViewById(R.id.ivLoading)
val Activity.rlFailTip: RelativeLayout get() = findViewById(R.id.rlFailTip)
val Activity.rlNetworkFailTip: RelativeLayout get() = findViewById(R.id.rlNetworkFailTip)
