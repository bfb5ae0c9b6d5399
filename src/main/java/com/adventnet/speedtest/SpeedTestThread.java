/*
 * Runs an external speed test tool on a fixed schedule and posts its JSON result as form-style
 * key=value pairs to an HTTPS endpoint. start() blocks in a loop and launches a new thread on this
 * Runnable once per interval. Each run() builds the command for the current OS, waits for the tool
 * to exit, and passes either the parsed JSON or null to exeHttpsRequest, which sends the POST. The
 * target URL, sensor id, unique id and properties are read from static fields of
 * NetFlowGeneratorService, so those must be set before start() is called.
 */
package com.adventnet.speedtest;

import com.adventnet.nfg.service.NetFlowGeneratorService;
import com.adventnet.nfg.utils.NFGLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SpeedTestThread implements Runnable{
    
    /**
     * Holds the thread most recently launched by start(); each cycle replaces it.
     */
    private static Thread spdThread = null;
    public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
    /**
     * start() waits on this monitor with a timeout, so the wait acts as the pause between launches
     * unless the monitor is notified.
     */
    private static final Object LCKOBJ = new Object();
    public static final String DELIM = ",";
    
    @Override
    public void run() {
        try {
            StringBuffer output = new StringBuffer();
            // On Windows the binary is launched through "cmd /c" with the short "-f" flag;
            // elsewhere it is run directly with "--format".
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
            ProcessBuilder pb = new ProcessBuilder();
            List<String> cmdList = new ArrayList<>();
            if (isWindows) {
                cmdList.add("cmd");
                cmdList.add("/c");
                cmdList.add(System.getProperty("server.home") + File.separator + "lib" + File.separator + "speedtest.exe");
                cmdList.add("--accept-license");
                cmdList.add("-f");
                cmdList.add("json");
            } else {
                cmdList.add(System.getProperty("server.home") + File.separator + "lib" + File.separator + "speedtest");
                cmdList.add("--accept-license");
                cmdList.add("--format");
                cmdList.add("json");
            }
            pb.command(cmdList);
            Process p = pb.start();
            // The exit code decides which stream is read: 0 collects stdout into output, any other
            // code logs stderr lines and leaves output empty.
            int rescode = p.waitFor();
            String line = "";
            if (rescode == 0) {    
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(p.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
            } else {
                BufferedReader err =
                        new BufferedReader(new InputStreamReader(p.getErrorStream()));
            	while ((line = err.readLine()) != null) {
                    LOG.info("speed test error log = " + line);
            	}
            }
            p.getInputStream().close();
            p.getErrorStream().close();
            p.getOutputStream().close();
            // Output that does not start with "{", including the empty output after a failed exit,
            // becomes null, and null makes exeHttpsRequest send all-zero values.
            LOG.info("speed test print = "+output.toString());
            // The tool prints a JSON object with "timestamp", "ping", "download", "upload", "isp" and "server" entries
            exeHttpsRequest(output.toString().startsWith("{")?new JSONObject(output.toString()): null);
        } catch (Exception e) {
            // Any exception here, including a JSON parse error, means no request is sent for this
            // cycle.
            LOG.finer("Failed to get speed test results");
			e.printStackTrace();
        }
    }
    
    private void exeHttpsRequest(JSONObject jObj) {
        HttpsURLConnection conn = null;
        DecimalFormat twoDigit = new DecimalFormat("0.00");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            StringBuffer str = new StringBuffer();
            // The cast requires targetURL to use https; any other scheme throws, and the catch
            // below skips the send.
            conn = (HttpsURLConnection) new URL(NetFlowGeneratorService.targetURL).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("SENSOR_ID", NetFlowGeneratorService.nfgProp.getProperty("SENSOR_ID"));
            conn.setRequestProperty("UNIQUE_ID", NetFlowGeneratorService.nfgUID);
            conn.setRequestMethod("POST");
            
            // The fields are joined with "&" as key=value pairs, and free-text values are
            // URL-encoded.
            str.append("DATA_REG=SPEED_TEST&");
            if (jObj==null) {  
                // no result available: report zero values
                str.append("DOWNLOAD_BPS=0&UPLOAD_BPS=0&DOWNLOAD_BYTES=0&UPLOAD_BYTES=0&ISP=-&LATENCY=0&JITTER=0&"
                        + "SERVER_HOST=-&SERVER_IP=-&SERVER_LOCATION=-&COLLECTION_TIME="+System.currentTimeMillis());
            } else {
                // Bandwidth is multiplied by 8 to report bits per second, e.g. 1250000 becomes
                // 10000000. Bytes are read as Number, since a long test on a fast link passes the
                // int range. Each other field is cast to Integer, Double or String, so a missing or
                // differently typed field throws and no request is sent.
                str.append("DOWNLOAD_BPS=")
                        .append((Integer) ((JSONObject) jObj.get("download")).get("bandwidth") * 8L)
                        .append("&UPLOAD_BPS=")
                        .append((Integer) ((JSONObject) jObj.get("upload")).get("bandwidth") * 8L)
                        .append("&DOWNLOAD_BYTES=")
                        .append(((Number) ((JSONObject) jObj.get("download")).get("bytes")).longValue())
                        .append("&UPLOAD_BYTES=")
                        .append(((Number) ((JSONObject) jObj.get("upload")).get("bytes")).longValue())
                        .append("&ISP=")
                        .append(URLEncoder.encode((String) jObj.get("isp"), "UTF-8"))
                        .append("&LATENCY=")
                        .append(twoDigit.format((Double) ((JSONObject) jObj.get("ping")).get("latency")))
                        .append("&JITTER=")
                        .append(twoDigit.format((Double) ((JSONObject) jObj.get("ping")).get("jitter")))
                        .append("&SERVER_HOST=")
                        .append(URLEncoder.encode((String) ((JSONObject) jObj.get("server")).get("host"), "UTF-8"))
                        .append("&SERVER_IP=")
                        .append(URLEncoder.encode((String) ((JSONObject) jObj.get("server")).get("ip"), "UTF-8"))
                        .append("&SERVER_LOCATION=")
                        .append(URLEncoder.encode((String) ((JSONObject) jObj.get("server")).get("location"), "UTF-8"));
                // "T" and "Z" are removed, then everything after the last colon becomes "00", so a
                // time of 12:34:56 is sent as 12:34:00 and the seconds are truncated.
                String dateString = ((String) jObj.get("timestamp")).replace("T", " ").replace("Z", "");
                dateString = dateString.substring(0,dateString.lastIndexOf(":"))+":00";
                // The trailing "Z" marked UTC, so the stripped string is parsed in UTC; sdf is
                // local to this call, so the zone setting does not carry over.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = sdf.parse(dateString);
                str.append("&COLLECTION_TIME=")
                    .append(date.getTime());
            }
            // Opening the output stream connects implicitly, so the later connect() has no further
            // effect.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            LOG.info("speed test Request = " + NetFlowGeneratorService.targetURL + " " + str.toString());
            out.write(str.toString());
            out.flush();
            out.close();
            conn.connect();
            // The response code is only logged, and a failed status is not retried.
            int respCode = conn.getResponseCode();
            LOG.info("respCode====" + respCode);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    // The connection is always released here, and errors while disconnecting are
                    // ignored.
                    conn.disconnect();
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Never returns normally: it blocks the calling thread until an interrupt or an exception ends
     * the loop.
     */
    public static void start() {
        LOG.info("speed test thread started  ");
        try {
            int timeInterval = 5;
            if (NetFlowGeneratorService.nfgProp.getProperty("TIME_INTERVAL") != null) {
                // TIME_INTERVAL is in minutes. Zero or negative values fall back to 5, and
                // non-numeric text throws and is caught below, so no tests run.
                timeInterval = Integer.parseInt(NetFlowGeneratorService.nfgProp.getProperty("TIME_INTERVAL")) > 0?
                        Integer.parseInt(NetFlowGeneratorService.nfgProp.getProperty("TIME_INTERVAL"))
                        :5;
            }
            // For example, 5 minutes gives 300000 ms. If the time is 12:03:20, the first sleep is
            // 100000 ms, which ends at 12:05:00 UTC.
            long intervalMillis = timeInterval * 60 * 1000L;
            // align the first run to the next interval boundary
            Thread.sleep(intervalMillis - (System.currentTimeMillis() % intervalMillis));
            while (true) {
                // The loop does not join the thread it starts, so a test that runs longer than the
                // interval overlaps with the next one.
                spdThread = new Thread(new SpeedTestThread());
                spdThread.start();
                synchronized (LCKOBJ) {
                    LCKOBJ.wait(intervalMillis);
                }
            }
        } catch (Exception e) {
			// An interrupt during the sleep or the wait ends the schedule for good.
			e.printStackTrace();
        }
    }

}
