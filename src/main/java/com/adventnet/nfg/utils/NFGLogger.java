package com.adventnet.nfg.utils;

/**
 * Its class name names the logger that the speed test classes share.
 */
public class NFGLogger {
}
