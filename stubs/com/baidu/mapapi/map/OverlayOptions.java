/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. Only the
 * members the app calls; it draws nothing and keeps what it is given.
 */
package com.baidu.mapapi.map;

/**
 * Base of what can be added to a BaiduMap.
 */
public abstract class OverlayOptions {
}
