// Stand-in for XPopup (not served by the registry): the options XPopup.Builder gives a popup.
package com.lxj.xpopup.core;

public class PopupInfo {
    public boolean hasShadowBg = true;
    public boolean isDestroyOnDismiss = false;
    public boolean moveUpToKeyboard = true;   // kept; no soft keyboard moves views on this host
    public boolean enableDrag = true;         // kept; drag-to-dismiss is not drawn here
    public boolean autoFocusEditText = false;
    public boolean autoOpenSoftInput = false;
    public boolean hasStatusBar = true;       // kept; the overlay always covers the content view
    public boolean dismissOnTouchOutside = true;
}
