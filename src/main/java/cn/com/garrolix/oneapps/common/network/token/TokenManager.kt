/*
 * Holds the portal and business tokens in RunningObj and keeps the business token fresh.
 * saveBizToken writes the refresh token, the save time and the lifetime in seconds to AppSP, and
 * isTokenExpired checks those values against the clock. startRefreshBizToken uses a Handler to
 * refresh ahead of expiry. Both checkBizTokenExpires variants refresh on demand under a lock the
 * caller supplies: one blocks the calling thread, and the other runs on the main dispatcher and
 * then invokes a callback.
 */
package cn.com.garrolix.oneapps.common.network.token

import android.os.Handler
import android.text.TextUtils

import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.util.LogUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object TokenManager {
    /**
     * Divisor that sets how early a scheduled refresh runs: one sixth of the lifetime before it
     * ends.
     */
    private const val RATIO_FACTOR = 6

    // The callback variant's refresh under way: callers arriving meanwhile wait for it.
    private var bizRefreshJob: Job? = null

    @JvmStatic
    fun savePortalToken(token: TokenModel?) {
        token?.let {
            RunningObj.portalToken = it
        }
    }


    @JvmStatic
    fun getPortalAccessToken(): String? =
        RunningObj.portalToken?.accessToken


    @JvmStatic
    fun getPortalRefreshToken(): String? =
        RunningObj.portalToken?.refreshToken


    @JvmStatic
    fun saveBizToken(bizToken: TokenModel?) {
        bizToken?.let {
            RunningObj.bizToken = it
            AppSP.setBizRefreshToken(it.refreshToken)
            // Expiry is measured from the moment the token is saved, not from when the server
            // issued it.
            AppSP.setBizAccessTokenExpiresTimeStamp(System.currentTimeMillis())
            try {
                if (!TextUtils.isEmpty(it.expiresIn)) {
                    // expiresIn is read as seconds, since isTokenExpired multiplies it by 1000. If
                    // the text is not a number, the exception is caught and the old lifetime stays
                    // stored.
                    AppSP.setBizAccessTokenExpires(it.expiresIn!!.toLong())
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }
    }

    @JvmStatic
    fun getBizAccessToken(): String? {
        return RunningObj.bizToken?.accessToken
    }

    @JvmStatic
    fun getBizRefreshToken(): String? {
        return RunningObj.bizToken?.refreshToken
    }

    @JvmStatic
    fun startRefreshBizToken(handler: Handler?) {
        handler ?: return
        // After each refresh, the runnable posts itself again with a new delay. It stops
        // rescheduling once no positive lifetime is stored.
        val refreshRunnable = object : Runnable {
            override fun run() {
                refreshBizToken()
                val delayTime = getBizDelayedTime()
                if (delayTime == null || delayTime == 0L) {
                    handler.removeCallbacks(this)
                } else {
                    handler.postDelayed(this, delayTime)
                }
            }
        }
        val delayTime = getBizDelayedTime()
        if (delayTime != null && delayTime != 0L) {
            LogUtils.d("---startRefreshToken-->delayTime: $delayTime")
            handler.postDelayed(refreshRunnable, delayTime)
        }
    }

    /**
     * Fire-and-forget: the caller does not wait, and a failure is only printed.
     */
    private fun refreshBizToken() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = GarrolixApi.refreshToken(AppSP.getBizRefreshToken())
                saveBizToken(token)
                LogUtils.d("---refreshToken-->expires: ${AppSP.getBizAccessTokenExpires()}")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun getBizDelayedTime(): Long? {
        if (AppSP.getBizAccessTokenExpires() <= 0) {
            return null
        }
        // Integer arithmetic: for a lifetime of 3600 s, the result is (3600 - 600) * 1000 =
        // 3,000,000 ms.
        return (AppSP.getBizAccessTokenExpires() - AppSP.getBizAccessTokenExpires() / RATIO_FACTOR) * 1000
    }

    private fun isTokenExpired(): Boolean {
        // With a lifetime of 3600 s saved at time T, the token counts as expired once the clock
        // reaches T + 3,600,000 ms.
        return AppSP.getBizAccessTokenExpires() * 1000 + AppSP.getBizAccessTokenExpiresTimeStamp() <= System.currentTimeMillis()
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun checkBizTokenExpires(lockObj: Any) {
        //没有过期，返回。
        if (!isTokenExpired()) {
            return
        }
        //使用lock同步，避免多次刷新
        synchronized(lockObj) {
            // Threads that waited on the lock check again, so they skip refreshing when another
            // thread has just saved a new token.
            if (!isTokenExpired()) {
                return
            }
            // Blocks the caller until the refresh ends. On failure the error is only printed, and
            // the caller goes on with the expired token.
            runBlocking {
                try {
                    val token = GarrolixApi.refreshToken(AppSP.getBizRefreshToken())
                    saveBizToken(token)
                    LogUtils.v("---checkBizTokenExpires-->thread name: ${Thread.currentThread().name}")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Invokes the callback directly if the token is still valid; otherwise refreshes it
     * on the main dispatcher and invokes the callback after a successful refresh.
     */
    fun checkBizTokenExpires(lockObj: Any, callback: () -> Unit) {
        //没有过期，返回。
        if (!isTokenExpired()) {
            callback.invoke()
            return
        }
        //使用lock同步，避免多次刷新
        synchronized(lockObj) {
            if (!isTokenExpired()) {
                callback.invoke()
                return
            }
            // Only a job that is still running counts as a refresh in progress.
            val running = bizRefreshJob?.takeIf { it.isActive }
            // The lock is held only while the job is launched, not while the refresh runs.
            bizRefreshJob = CoroutineScope(Dispatchers.Main).launch {
                try {
                    if (running != null) {
                        // Another caller's refresh is under way: it is awaited, not repeated.
                        running.join()
                        // If the awaited refresh did not renew the token, this callback is never
                        // invoked.
                        if (isTokenExpired()) return@launch
                    } else {
                        val token = GarrolixApi.refreshToken(AppSP.getBizRefreshToken())
                        saveBizToken(token)
                        LogUtils.v("---checkBizTokenExpires-->thread name: ${Thread.currentThread().name}")
                    }
                    callback.invoke()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

            }
        }


    }


}
