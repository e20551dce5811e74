package cn.com.garrolix.oneapps.ui;

import cn.com.garrolix.oneapps.common.base.BaseActivity;

/**
 * 打开网页的Activity
 */
public class WebViewActivity extends BaseActivity {
}
