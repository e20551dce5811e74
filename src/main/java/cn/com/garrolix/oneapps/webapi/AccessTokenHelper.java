/*
 * Obtains and caches an app-level access token for a corp and app pair. createAccessToken fetches
 * a fresh RSA public key, encrypts both ids with it, posts them as a form to the auth server's
 * /connect/token endpoint and keeps the parsed result in a static field. getAccessToken reads that
 * field, so createAccessToken must succeed once before any getAccessToken call.
 */
package cn.com.garrolix.oneapps.webapi;

import cn.com.garrolix.oneapps.corelib.utils.JsonUtils;
import cn.com.garrolix.oneapps.corelib.utils.RSAUtils;
import cn.com.garrolix.oneapps.model.AccessToken;
import cn.com.garrolix.oneapps.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class AccessTokenHelper {
    private static AccessToken accessToken;

    public static String getAccessToken() {
        return accessToken.acessToken;
    }

    public static void createAccessToken(String corpId, String appId) throws Exception {
        // The field is assigned only after the request succeeds, so a failed call leaves any
        // earlier token in place.
        accessToken = getAccessTokenObject(corpId, appId);
    }

    static AccessToken getAccessTokenObject(String corpId, String appId) throws Exception {
        var url = BaseURL.getAuthURL() + "/connect/token";
        var publicKey = ApiHelper.getPublicKey();

        var crptCorpId = RSAUtils.encryptByPublicKey(corpId, publicKey);
        var crptAppId = RSAUtils.encryptByPublicKey(appId, publicKey);
        Map<String, Object> params = new HashMap<>();
        params.put("grant_type", "corpapplication");
        params.put("corpid", crptCorpId);
        params.put("appkey", crptAppId);
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        try {
            var result = HttpUtils.postString(url, params, null, "x-www-form-urlencoded");
            return JsonUtils.fromJson(result, AccessToken.class);
        }
        catch (WebApiException httpException) {
            var message = httpException.getMessage();
            var context = JsonUtils.fromJson(message, AccessTokenApiErrorResult.class);
            // The server's error body arrives as the WebApiException message. It is parsed as
            // JSON, and only its error_description is rethrown, as a plain Exception.
            throw new Exception(context.error_description);
        }
    }
}
