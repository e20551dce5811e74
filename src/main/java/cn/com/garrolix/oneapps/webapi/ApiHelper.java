/*
 * Wraps the app's HTTP calls to two kinds of server. The public key, app info and environment list
 * come from the fixed auth and API hosts in BaseURL, and all but the key request carry the app
 * token from AccessTokenHelper. Login, user info, languages and file upload go to the host of the
 * environment held in RunningObj, and the calls after login carry the user token held in
 * RunningObj.bizAccessToken. Most responses are an envelope: a non-zero error code becomes an
 * exception carrying the server message, and otherwise the data part is returned.
 */
package cn.com.garrolix.oneapps.webapi;

import cn.com.garrolix.oneapps.RunningObj;
import cn.com.garrolix.oneapps.corelib.utils.FileUtils;
import cn.com.garrolix.oneapps.corelib.utils.JsonUtils;
import cn.com.garrolix.oneapps.corelib.utils.UrlUtils;
import cn.com.garrolix.oneapps.model.AppInfo;
import cn.com.garrolix.oneapps.model.Biz_AccessToken;
import cn.com.garrolix.oneapps.model.Biz_Language;
import cn.com.garrolix.oneapps.model.Biz_LanguageList;
import cn.com.garrolix.oneapps.model.Biz_LoginError;
import cn.com.garrolix.oneapps.model.Biz_User;
import cn.com.garrolix.oneapps.model.Environment;
import cn.com.garrolix.oneapps.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiHelper {
    static final String URL_GetEnvironmentList = "/api/app/GetEnvironmentList";
    static final String Url_GetAppInfo = "/api/app/GetAppInfo";

    static final String Url_GetPublicKey = "/api/Security/GetCryptoPublicKey";

    /**
     * 获取公钥
     */
    public static String getPublicKey() throws Exception {
        // No Authorization header is sent, because AccessTokenHelper calls this while building the
        // token, before any token exists.
        var url = BaseURL.getAuthURL() + Url_GetPublicKey;
        var result = HttpUtils.getString(url, null);
        var parseResult = JsonUtils.fromJson(result, PublicKeyApiResult.class);
        if (parseResult.getErrorCode() != 0) {
            throw new RuntimeException(parseResult.getMessage());
        }
        return parseResult.getData();
    }

    public static AppInfo getAppInfo() throws Exception {
        var url = BaseURL.getApiURL() + Url_GetAppInfo;
        var headers = new HashMap<String, String>();
        // Reads the cached app token, so AccessTokenHelper.createAccessToken must have succeeded
        // first.
        headers.put("Authorization", "Bearer " + AccessTokenHelper.getAccessToken());
        var result = HttpUtils.getString(url, headers);
        var parseResult = JsonUtils.fromJson(result, AppInfoApiResult.class);
        if (parseResult.getErrorCode() != 0) {
            throw new Exception(parseResult.getMessage());
        }
        return parseResult.getData();
    }

    public static ArrayList<Environment> getEnvironmentList() throws Exception {
        var url = BaseURL.getApiURL() + URL_GetEnvironmentList;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + AccessTokenHelper.getAccessToken());
        var result = HttpUtils.getString(url, headers);
        var parseResult = JsonUtils.fromJson(result, EnvironmentListApiResult.class);
        if (parseResult.getErrorCode() != 0) {
            throw new RuntimeException(parseResult.getMessage());
        }
        return (ArrayList<Environment>) parseResult.getData();
    }

    /**
     * 登录
     */
    public static Biz_AccessToken login(String userName, String password) throws Exception {
        // Login returns the user token but does not store it; callers must place it in
        // RunningObj.bizAccessToken before the user-token methods below can work.
        // RunningObj.environment must already be set, since its url is the base.
        var url = UrlUtils.combine(RunningObj.environment.url, "/token");
        var parameters = new HashMap<String, Object>();
        parameters.put("grant_type", "password");
        parameters.put("username", userName);
        parameters.put("password", password);

        try {
            var result = HttpUtils.postString(url, parameters, null, "x-www-form-urlencoded");
            return JsonUtils.fromJson(result, Biz_AccessToken.class);
        }
        catch (WebApiException httpException) {
            // A failed login's body is read from the exception message as a login error, and its
            // error_description becomes the message of a plain Exception.
            var error = JsonUtils.fromJson(httpException.getMessage(), Biz_LoginError.class);
            throw new Exception(error.error_description);
        }
    }

    /**
     * 获得用户信息
     */
    public static Biz_User getUserInfo() throws Exception {
        var url = UrlUtils.combine(RunningObj.environment.url, "/api/app/getuserinfo");
        var headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + RunningObj.bizAccessToken.access_token);
        var result = HttpUtils.getString(url, headers);
        var apiResult = JsonUtils.fromJson(result, UserInfoApiResult.class);
        // Failures from the environment's server surface as WebApiException with the server
        // message, while the auth and API host calls throw plain Exception or RuntimeException.
        if (apiResult.getErrorCode() != 0)
            throw new WebApiException(apiResult.getMessage());
        return apiResult.getData();
    }

    /**
     * 获得语言列表
     */
    public static List<Biz_Language> getLanguages() throws Exception {
        var url = UrlUtils.combine(RunningObj.environment.url, "/api/data/v8.2/new_getlanguagelist");
        var headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + RunningObj.bizAccessToken.access_token);
        // The request is posted with a null parameter map; only the token header identifies the
        // caller.
        var resultString = HttpUtils.postString(url, null, headers, "application/json");
        var apiResult = JsonUtils.fromJson(resultString, GetLanguageListApiResult.class);
        if (apiResult.getErrorCode() != 0)
            throw new WebApiException(apiResult.getMessage());
        var data = apiResult.getData();
        if (data != null) {
            // The data's languageList field is itself JSON text, so it is parsed a second time
            // into a Biz_LanguageList, which is returned as the list. Null data returns null
            // rather than an empty list.
            var languageList = JsonUtils.fromJson(data.languageList, Biz_LanguageList.class);
            return languageList;
        }
        return null;
    }

    /**
     * 上传附件
     */
    public static String uploadFile(File file) throws Exception {
        var url = UrlUtils.combine(RunningObj.environment.url, "/api/data/v8.2/new_filestorageservice");
        var fileName = file.getName();
        // The whole file is read into memory and Base64-encoded, so the request grows with the
        // file at about four thirds of its length.
        var fileBase64 = FileUtils.toBase64String(file);
        Map<String, Object> fileParameter = new HashMap<>();
        fileParameter.put("ModuleType", "AppImage");
        fileParameter.put("ObjectTypeName", "");
        fileParameter.put("ObjectId", "");
        fileParameter.put("FileName", fileName);
        fileParameter.put("FileContent", fileBase64);

        Map<String, Object> requestParameter = new HashMap<>();
        requestParameter.put("ModuleType", "AppImage");
        requestParameter.put("ActionType", "UploadFile");
        // The file map is serialized to a JSON string and nested as the Data value, so the server
        // receives JSON text inside JSON rather than a nested object.
        requestParameter.put("Data", JsonUtils.toJsonString(fileParameter));

        var headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + RunningObj.bizAccessToken.access_token);
        var resultString = HttpUtils.postString(url, requestParameter, headers, "application/json");
        var apiResult = JsonUtils.fromJson(resultString, FileUploadApiResult.class);
        if (apiResult.getErrorCode() != 0)
            throw new WebApiException(apiResult.getMessage());
        // Only the server-assigned serverId of the upload result is returned.
        return apiResult.getData().serverId;
    }

}
