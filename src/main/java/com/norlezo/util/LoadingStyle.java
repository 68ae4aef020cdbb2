/*
 * Three loading styles: keep header, hidden and visible.
 */
package com.norlezo.util;

public enum LoadingStyle {
    KEEP_HEADER,
    HIDDEN,
    VISIBLE;
}
