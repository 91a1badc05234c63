package com.valretro.app.ui.activity

import android.net.Uri
import com.umeng.umlink.UMLinkListener
import com.valretro.app.utils.Logger

/** U-Link answers of the main screen: logged, as the splash screen does. */
class UmlinkAdapter : UMLinkListener {
    override fun onLink(path: String?, query_params: HashMap<String, String>?) {
        Logger.i("umlink", "onLink: $path")
    }

    override fun onInstall(install_params: HashMap<String, String>?, uri: Uri?) {
        Logger.i("umlink", "onInstall: $uri")
    }

    override fun onError(error: String?) {
        Logger.i("umlink", "onError: $error")
    }
}
