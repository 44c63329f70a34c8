package com.melneza.retrofithttp.callback;

import com.melneza.retrofithttp.exception.ApiException;

/** Hears how a request ended, on the main thread: the reply body, or the failure. */
public abstract class SimpleCallBack<T> {
    public abstract void onError(ApiException e);

    public abstract void onSuccess(T t);
}
