package cn.com.garrolix.oneapps.common.network;

/**
 * 门户的认证地址与接口地址，启动时从清单 meta-data 读入（保存时去掉末尾的 /）
 */
public class BaseURL {
    private static String authURL;
    private static String apiURL;

    public static String getAuthURL() {
        return authURL;
    }

    public static void setAuthURL(String url) {
        authURL = trim(url);
    }

    public static String getApiURL() {
        return apiURL;
    }

    public static void setApiURL(String url) {
        apiURL = trim(url);
    }

    private static String trim(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
