// Written by hand for the view properties that the Kotlin Android Extensions plugin generated
// from layout activity_image (Kotlin 2 has no such plugin): one per view the image screens use.
package kotlinx.android.synthetic.main.activity_image

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.view.BaseAnimCloseViewPager

val Activity.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val Activity.image_pager: BaseAnimCloseViewPager get() = findViewById(R.id.image_pager)
val Activity.imgBack: ImageView get() = findViewById(R.id.imgBack)
val Activity.llNewVerticalOperation: LinearLayout get() = findViewById(R.id.llNewVerticalOperation)
val Activity.tvMove: TextView get() = findViewById(R.id.tvMove)
val Activity.tvCopy: TextView get() = findViewById(R.id.tvCopy)
val Activity.tvDelete: TextView get() = findViewById(R.id.tvDelete)
val Activity.tvOtherOpen: TextView get() = findViewById(R.id.tvOtherOpen)
