// Stand-in for the Facebook SDK (not served here): how a login ends.
package com.facebook

interface FacebookCallback<T> {
    fun onSuccess(result: T)

    fun onCancel()

    fun onError(error: FacebookException?)
}
