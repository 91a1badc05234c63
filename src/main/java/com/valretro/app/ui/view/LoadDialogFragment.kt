/*
 * A loading dialog fragment that tracks whether it is up. A second show while showing, or a show
 * after the manager has saved state, is skipped. Dismiss allows state loss, and the flag resets
 * however the dialog closes.
 */
package com.valretro.app.ui.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.valretro.app.R

/** The full-screen "加载中…" dialog shown while a page loads; dismissing one never shown does nothing. */
class LoadDialogFragment : DialogFragment() {
    private var shown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_load, container, false)

    override fun show(manager: FragmentManager, tag: String?) {
        // A fragment transaction committed after state is saved would fail, so show returns
        // without showing instead.
        if (shown || manager.isStateSaved) return
        shown = true
        super.show(manager, tag)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This resets the flag when the dialog closes by Back or by the system, so the next show
        // works.
        shown = false
    }

    override fun dismiss() {
        if (!shown) return
        shown = false
        // Allowing state loss lets the dialog be removed even after the activity has saved its
        // state.
        super.dismissAllowingStateLoss()
    }
}
