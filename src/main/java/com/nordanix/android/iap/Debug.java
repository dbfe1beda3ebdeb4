package com.nordanix.android.iap;

import com.nordanix.android.GServeDebug;

/**
 * The IAP package's name for GServeDebug's log helpers.
 */
public class Debug extends GServeDebug
{
}
