package com.tt.ug.luckycat.game

import com.bytedance.ug.sdk.luckycat.api.callback.IRequestNetworkCallback

/**
 * The sign-in status request; the callback runs on the main thread.
 */
class NetworkRequestTask(private val callback: IRequestNetworkCallback) : Runnable {

    override fun run() {
        ServerRequest.get(STATUS_PATH, emptyMap()) { data, errCode, errMsg ->
            if (data != null) callback.onSuccess(data) else callback.onFailed(errCode, errMsg)
        }
    }

    companion object {
        private const val STATUS_PATH = "/luckycat/open/v1/task/sign_in/status"
    }
}
