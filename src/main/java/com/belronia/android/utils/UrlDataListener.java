/*
 * Callback reporting progress as a current count out of a total.
 */
package com.belronia.android.utils;

public interface UrlDataListener {
    void onData(int current, int total);
}
