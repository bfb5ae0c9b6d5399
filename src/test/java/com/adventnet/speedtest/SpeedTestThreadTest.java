/*
 * Each test writes a shell script as the speed test tool, resets the shared static settings, then
 * runs the job once and reads what the local collector received. The collector turns every POST
 * into one queue entry of the form "SENSOR_ID UNIQUE_ID body", so a test checks both the headers
 * and the form-encoded body. The HTTPS setup works only because the self-signed key made in setUp
 * is also installed as the JVM trust store. The last test goes through main instead, so its
 * settings come from a file.
 */
package com.adventnet.speedtest;

import com.adventnet.nfg.service.NetFlowGeneratorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the speed test job against a fake tool in a temporary server.home and an HTTPS collector on localhost.
 */
public class SpeedTestThreadTest {

    /**
     * poll on this queue does not wait, so checks right after run() only see a report that was
     * posted before run() returned.
     */
    private static final BlockingQueue<String> REPORTS = new LinkedBlockingQueue<>();
    private static HttpsServer server;
    private static File home;
    private static String url;

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("speedtest").toFile();
        new File(home, "lib").mkdir();
        // Set before any test runs, so the job looks up its tool under this temporary directory.
        System.setProperty("server.home", home.getPath());
        File ks = new File(home, "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // These must be set before the first HTTPS call, because the JVM reads them when it builds
        // its default SSL context.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(ks, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port. The real port is read back when the URL is built.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            REPORTS.add(ex.getRequestHeaders().getFirst("SENSOR_ID") + " " + ex.getRequestHeaders().getFirst("UNIQUE_ID")
                    + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/report";
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    /**
     * Clearing the queue and resetting the static settings keeps a test from seeing a report or
     * the sensor-9 values left by an earlier test. This matters because main overwrites those
     * values.
     */
    private static void tool(String script) throws Exception {
        File tool = new File(home, "lib/speedtest");
        // The shebang makes the script run under /bin/sh, so these tests need a Unix shell.
        Files.writeString(tool.toPath(), "#!/bin/sh\n" + script + "\n");
        tool.setExecutable(true);
        REPORTS.clear();
        NetFlowGeneratorService.targetURL = url;
        NetFlowGeneratorService.nfgProp.setProperty("SENSOR_ID", "sensor-7");
        NetFlowGeneratorService.nfgUID = "uid-7";
    }

    @Test
    public void reportsOneSpeedTest() throws Exception {
        tool("cat <<'EOF'\n{\"timestamp\":\"2026-12-16T10:15:42Z\",\"ping\":{\"latency\":12.3456,\"jitter\":0.5},"
                + "\"download\":{\"bandwidth\":300000000,\"bytes\":3000000000},\"upload\":{\"bandwidth\":1250000,\"bytes\":900000},"
                + "\"isp\":\"Acme Net, Inc.\",\"server\":{\"host\":\"speed.example.net:8080\",\"ip\":\"127.0.0.1\","
                + "\"location\":\"Oslo, Norway\"}}\nEOF");
        new SpeedTestThread().run();
        // Bandwidth is in bytes per second and is sent in bits: 300000000×8 is 2400000000 and
        // 1250000×8 is 10000000. Byte counts pass through unchanged. Latency 12.3456 and jitter
        // 0.5 are sent with two decimals. The text fields are form-encoded, so a comma becomes
        // %2C, a space + and a colon %3A. The timestamp 10:15:42 is cut back to 10:15:00.
        assertEquals("sensor-7 uid-7 DATA_REG=SPEED_TEST&DOWNLOAD_BPS=2400000000&UPLOAD_BPS=10000000"
                + "&DOWNLOAD_BYTES=3000000000&UPLOAD_BYTES=900000&ISP=Acme+Net%2C+Inc.&LATENCY=12.35&JITTER=0.50"
                + "&SERVER_HOST=speed.example.net%3A8080&SERVER_IP=127.0.0.1&SERVER_LOCATION=Oslo%2C+Norway"
                + "&COLLECTION_TIME=" + Instant.parse("2026-12-16T10:15:00Z").toEpochMilli(), REPORTS.poll());
    }

    @Test
    public void reportsZeroValuesWhenTheToolFails() throws Exception {
        tool("echo 'no servers reachable' >&2\nexit 1");
        new SpeedTestThread().run();
        String report = REPORTS.poll();
        assertNotNull(report);
        // Only the prefix is compared, so the collection time is not checked.
        assertTrue(report, report.startsWith("sensor-7 uid-7 DATA_REG=SPEED_TEST&DOWNLOAD_BPS=0&UPLOAD_BPS=0"
                + "&DOWNLOAD_BYTES=0&UPLOAD_BYTES=0&ISP=-&LATENCY=0&JITTER=0&SERVER_HOST=-&SERVER_IP=-"
                + "&SERVER_LOCATION=-&COLLECTION_TIME="));
    }

    @Test
    public void sendsNothingWhenTheResultLacksAField() throws Exception {
        // The JSON has no download, upload, ping or server parts, and the expected result is that
        // nothing is posted at all.
        tool("echo '{\"timestamp\":\"2026-12-16T10:15:42Z\",\"isp\":\"Acme\"}'");
        new SpeedTestThread().run();
        assertNull(REPORTS.poll());
    }

    @Test
    public void startReportsAtTheNextIntervalBoundary() throws Exception {
        // A failing tool still leads to a zero-value report, so the test does not wait on a real
        // measurement.
        tool("exit 1");
        File conf = new File(home, "nfg.properties");
        // The sensor-9 and uid-9 values show that the report used this file and not the values set
        // by tool().
        Files.writeString(conf.toPath(), "TARGET_URL=" + url + "\nSENSOR_ID=sensor-9\nUNIQUE_ID=uid-9\nTIME_INTERVAL=1\n");
        // main blocks for good, so it runs on its own daemon thread. That thread is only
        // interrupted, never joined.
        Thread program = new Thread(() -> {
            try {
                NetFlowGeneratorService.main(new String[] {conf.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        program.setDaemon(true);
        program.start();
        String report = REPORTS.poll(70, TimeUnit.SECONDS);
        program.interrupt();
        assertNotNull("no report within 70 s", report);
        assertTrue(report, report.startsWith("sensor-9 uid-9 DATA_REG=SPEED_TEST&"));
    }
}
