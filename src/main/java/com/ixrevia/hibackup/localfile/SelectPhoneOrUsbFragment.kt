/*
 * Shows a chooser between phone storage, a USB partition and a TF card, and opens the matching
 * browser fragment in R.id.container on the back stack. Phone and TF both use LocalFileFragment,
 * told apart only by the "disk" argument ("local" or "tf"). The USB and TF entries appear only
 * when SAFHelper.usbList is non-empty or StorageHelper.TFCARD is set, and this is checked once
 * when the view is set up.
 */
package com.ixrevia.hibackup.localfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.StorageHelper

class SelectPhoneOrUsbFragment : Fragment() {
    private lateinit var usbFileFragment: UsbFileFragment
    private lateinit var localFileFragment: LocalFileFragment
    /**
     * This is a second LocalFileFragment instance, so the phone and TF browsers keep separate
     * state and arguments.
     */
    private lateinit var tfFileFragment: LocalFileFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_phone_or_usb, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        usbFileFragment = UsbFileFragment()
        localFileFragment = LocalFileFragment()
        tfFileFragment = LocalFileFragment()
        // This button finishes the whole hosting activity, not just this fragment.
        requireView().findViewById<LinearLayout>(R.id.llRight).setOnClickListener{
            activity?.finish()
        }
        requireView().findViewById<RelativeLayout>(R.id.phone).setOnClickListener{
            val args = Bundle()
            args.putString("disk", "local")
            localFileFragment.arguments = args
            // The transaction uses add, not replace, so the chooser stays underneath, and the
            // back-stack entry lets Back return to it. commitAllowingStateLoss still commits after
            // the state is saved, at the cost of losing the transaction on restore.
            parentFragmentManager.beginTransaction().add(R.id.container, localFileFragment).addToBackStack(null).commitAllowingStateLoss()
        }

        // Visibility is decided only here, so a partition that appears later stays hidden until
        // the view is created again.
        if (SAFHelper.usbList.size > 0) {
            requireView().findViewById<RelativeLayout>(R.id.usb).visibility =  View.VISIBLE
        }
        else {
            requireView().findViewById<RelativeLayout>(R.id.usb).visibility =  View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.usb).setOnClickListener{
            // If the partition permission check fails, the click is ignored and no fragment is
            // added.
            if (!MainActivity.checkOnePartitionPermission(activity)) {
                return@setOnClickListener
            }

            parentFragmentManager.beginTransaction().add(R.id.container, usbFileFragment).addToBackStack(null).commitAllowingStateLoss()
        }

        if (StorageHelper.TFCARD.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.tf).visibility = View.GONE
        }
        else {
            requireView().findViewById<RelativeLayout>(R.id.tf).visibility = View.VISIBLE
        }
        requireView().findViewById<RelativeLayout>(R.id.tf).setOnClickListener{
            val args = Bundle()
            args.putString("disk", "tf")
            // The arguments must be set before the fragment is added, because the browser reads
            // "disk" from them.
            tfFileFragment.arguments = args
            parentFragmentManager.beginTransaction().add(R.id.container, tfFileFragment).addToBackStack(null).commitAllowingStateLoss()
        }

    }
}
