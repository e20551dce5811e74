// Stand-in for XPopup (com.lxj:xpopup, not served): the builder members the app calls, over android.app.Dialog.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;

public class XPopup {

    public static class Builder {
        private final Context context;
        private boolean dismissOnBackPressed = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnBackPressed(boolean dismissOnBackPressed) {
            this.dismissOnBackPressed = dismissOnBackPressed;
            return this;
        }

        /** No navigation bar styling in this stand-in. */
        public Builder isLightNavigationBar(boolean isLightNavigationBar) {
            return this;
        }

        /** Popups are always shown in a Dialog in this stand-in. */
        public Builder isViewMode(boolean isViewMode) {
            return this;
        }

        /** A dismissed popup keeps nothing alive here, so there is nothing to destroy. */
        public Builder isDestroyOnDismiss(boolean isDestroyOnDismiss) {
            return this;
        }

        public LoadingPopupView asLoading(CharSequence title) {
            LoadingPopupView popup = new LoadingPopupView(context);
            popup.setTitle(title);
            return (LoadingPopupView) asCustom(popup);
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.dismissOnBackPressed = dismissOnBackPressed;
            return popupView;
        }
    }
}
