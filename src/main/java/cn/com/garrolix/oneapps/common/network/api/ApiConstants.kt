/*
 * Collects the string and number constants the network layer shares: marker headers that
 * ApiController's interceptors read and replace, content types, endpoint paths relative to a host,
 * client type codes and file names. The marker headers are written in "Name: value" form, and the
 * interceptors match on the header name and branch on the value after the colon.
 */
package cn.com.garrolix.oneapps.common.network.api

class ApiConstants {
    companion object {
        //Authorization Code
        const val TOKEN_NAME = "Authorization"
        const val TOKEN_PREFIX_BASIC = "Basic "
        const val TOKEN_PREFIX_BEARER = "Bearer "
        /**
         * Name of the marker header that hostInterceptor reads and strips. The values after the
         * colon in the four HOST_TYPE_ constants below are exactly the cases getHostUrl switches
         * on, so any other value falls back to the API host.
         */
        const val HOST_TYPE = "hostType"
        const val HOST_TYPE_ENVIRONMENT = "hostType: environment"
        const val HOST_TYPE_API = "hostType: api"
        const val HOST_TYPE_AUTH = "hostType: auth"
        const val HOST_TYPE_CRM_LOGIN = "hostType: crmLogin"
        /**
         * tokenInterceptor replaces these marker values. "needBizToken" contains "Biz" and becomes
         * "Bearer " plus the biz access token. "needToken" matches neither check, so it becomes
         * "Bearer " plus the portal token.
         */
        const val NEED_TOKEN = "Authorization: needToken"
        const val NEED_BIZ_TOKEN = "Authorization: needBizToken"
        const val HEADER_IDENTITY = "Accept-Encoding: identity"

        //Content Type Code
        const val CONTENT_TYPE_APPLICATION_JSON_CHARSET_UTF8 = "application/json; charset=utf-8"
        const val CONTENT_TYPE_APPLICATION_JSON = "application/json"
        const val CONTENT_TYPE_X_WWW_FORM_URLENCODED = "x-www-form-urlencoded"
        const val CONTENT_TYPE_UNSUPPORTED = "Unsupported contentType"

        const val API_GET_APP_INFO = "api/apps/default"
        const val API_GET_ENVIRONMENT_LIST = "api/apps/default/environments"
        const val API_GET_APP_UPDATE_INFO= "api/apps/{appId}/checkupgrade"
        const val API_GET_PRODUCT_INTRODUCTION = "api/apps/{appId}/descriptionurl"
        const val API_GET_PUBLIC_KEY =  "api/security/publicKey"

        //Login related API
        const val API_GET_ACCESS_TOKEN = "connect/token"
        const val API_GET_USER_INFO = "api/app/getuserinfo"
        const val API_GET_BIZ_PUBLIC_KEY =  "api/PortalPassword/GetCryptoPublicKey"
        const val API_LOGIN =  "token"
        const val API_REQUEST_VERIFY_CODE =  "api/mfa/factor"

        //Crm login API
        const val CRM_API_LOGIN =  "oauth2/token"
        /**
         * The crmApiVersionFlag segment in these CRM paths is a placeholder.
         * crmApiVersionInterceptor replaces it with RunningObj.getCrmApiVersion(), so it must stay
         * a whole path segment of its own.
         */
        const val CRM_API_GET_USER_INFO =  "api/data/crmApiVersionFlag/new_getouteruseridbylogin"
        const val CRM_API_FILE_STORAGE_SERVICE =  "api/data/crmApiVersionFlag/new_filestorageservice"
        const val CRM_API_GET_H5_UPDATE_INFO = "api/data/crmApiVersionFlag/new_version_getupdateinfo"
        const val CRM_API_GET_LANGUAGE_LIST =  "api/data/crmApiVersionFlag/new_getlanguagelist"
        const val CRM_API_VERSION_FLAG = "crmApiVersionFlag"
        const val CRM_API_VERSION_DEFAULT  = "v8.2"
        const val API_GET_JPUSH_SOUND  = "api/jpushsound"
        const val CRM_API_GET_APP_UPDATE_INFO = "api/update/GetUpdateInfo"
        const val CRM_API_REQUEST_VERIFY_CODE = "api/mfa/factor"

        //File Access API
        const val API_UPLOAD_FILE = "api/attachment/upload"
        const val API_PORTAL_UPLOAD_FILE = "api/files/posts"
        const val API_GET_FILE = "api/files"
        const val API_DOWNLOAD_FILE = "api/attachment/download"
        const val API_DOWNLOAD_H5 = "api/attachment/download/version/"

        //URL Access API
        const val API_URL_POINT  = "."

        //Client Type Code
        const val CLIENT_TYPE_APK = 1
        const val CLIENT_TYPE_ONLINE_H5 = 3
        const val CLIENT_TYPE_OFFLINE_H5 = 5

        //File Naming Convention
        const val HOME_URL_DEFAULT = "index.html#main"
        const val APK_FILE_NAME = "GarroLixXmobile.apk"
        const val CRM_H5_ZIP_FILE_NAME = "CrmHtmlXmobile.zip"
        const val H5_ZIP_FILE_NAME = "HtmlXmobile.zip"
    }
}
