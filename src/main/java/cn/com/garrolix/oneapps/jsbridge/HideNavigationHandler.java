/*
 * Hides the Navbar given at construction, whatever the input, then reports success with a null
 * result; the call is synchronous, so the page's callback fires only after hide() has returned.
 */
package cn.com.garrolix.oneapps.jsbridge;

import cn.com.garrolix.oneapps.corelib.widget.Navbar;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * hideNavigation：隐藏导航栏
 */
public class HideNavigationHandler extends AbstractBridgeHandler<Object, Object> {
    private final Navbar mNavbar;

    public HideNavigationHandler(Navbar navbar) {
        this.mNavbar = navbar;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<Object> callback) {
        mNavbar.hide();
        callback.onSuccess(null);
    }
}
