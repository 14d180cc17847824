// Stand-in for Tapjoy's TJActionRequest (tapjoy-android-sdk, not served): a purchase or reward
// request from shown content. The stand-in shows no content, so it never makes one.
package com.tapjoy;

public interface TJActionRequest {
}
