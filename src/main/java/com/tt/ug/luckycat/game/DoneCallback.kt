/*
 * Reports an asynchronous result: a model, or an error code and message.
 */
package com.tt.ug.luckycat.game

interface DoneCallback<T> {
    fun onSuccess(model: T)

    fun onFailed(errCode: Int, errMsg: String?)
}
