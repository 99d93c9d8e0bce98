/*
 * Stand-in for the Tencent ad SDK (com.qq.e.ads), which no package registry serves. Only the
 * members the app calls.
 */
package com.qq.e.ads.banner;

/**
 * Sizes of a banner ad.
 */
public enum ADSize {
    BANNER
}
