/*
 * Keeps the settings in static fields that the speed test code reads, so they must be set before
 * SpeedTestThread.start runs.
 */
package com.adventnet.nfg.service;

import com.adventnet.speedtest.SpeedTestThread;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's start: loads the settings file named by the first argument, then runs the speed
 * test loop, which blocks for good.
 */
public class NetFlowGeneratorService {

    public static String targetURL = null;
    public static Properties nfgProp = new Properties();
    public static String nfgUID = null;

    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException before anything is read.
        try (InputStream in = new FileInputStream(args[0])) {
            nfgProp.load(in);
        }
        // A key absent from the file leaves its field null.
        targetURL = nfgProp.getProperty("TARGET_URL");
        nfgUID = nfgProp.getProperty("UNIQUE_ID");
        SpeedTestThread.start();
    }
}
