// Stand-in for XPopup (not served by the registry): a popup whose content sits in the middle of the screen (getPopupHeight/getMaxHeight come from BasePopupView).
package com.lxj.xpopup.core;

import android.content.Context;

public abstract class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }
}
