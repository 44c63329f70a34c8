package com.melneza.retrofithttp;

import com.melneza.retrofithttp.request.PostRequest;

/** Entry point of the app's HTTP client. */
public class RetrofitHttpManager {
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}
