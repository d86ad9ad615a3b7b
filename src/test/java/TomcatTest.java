/*
 * Tests the Tomcat probe the way it is actually used: each test runs it as a separate java process
 * and checks its output. The probe runs against one Tomcat host, which this test JVM starts once
 * before any test, so all tests share the host and its ports. probe() supplies the connection and
 * credential flags, java() launches the process, and field() pulls single values out of the
 * output. Each result is framed as "FileSplitFlag...EndSplitFlag", with fields separated by "$".
 * Failures are reported on stderr but the exit status is still 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the probe as users do, as its own java process, against the Tomcat 6 of stubs/TomcatHost. */
public class TomcatTest {
    /**
     * Set once in startHost and read by probe(), so tests that run after it all reach the same JMX
     * registry.
     */
    static int jmxPort;
    static int httpPort;
    static String connector;

    @BeforeClass
    public static void startHost() throws Exception {
        jmxPort = freePort();
        httpPort = freePort();
        // The user and password here must match the -U and -P values probe() passes, because the
        // host rejects any other pair.
        TomcatHost.main(new String[]{"" + jmxPort, "" + httpPort, "monitor", "secret"});
        connector = "http-127.0.0.1-" + httpPort;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free loopback port. The socket is closed on return, so the
        // port is only known to have been free at that moment.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Runs the probe with these arguments; checks exit status 0 and returns {stdout, stderr}. */
    static String[] java(String... args) throws Exception {
        // Uses the java binary of the running JVM and the relative path target/classes, so tests
        // must run from the project root.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "Tomcat"));
        cmd.addAll(Arrays.asList(args));
        // The child's output goes to temp files rather than pipes, so the child never blocks on a
        // full, unread pipe.
        File out = File.createTempFile("probe", ".out");
        File err = File.createTempFile("probe", ".err");
        Process process = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        // Error cases also exit with 0, so callers tell failure apart only by what is on stdout
        // and stderr.
        assertEquals(0, process.waitFor());
        return new String[]{new String(Files.readAllBytes(out.toPath())).trim(),
                new String(Files.readAllBytes(err.toPath())).trim()};
    }

    /** The probe against the host with the right credentials; a flag given again overrides them. */
    static String[] probe(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-S", "RemoteJMX", "-I", "127.0.0.1",
                "-p", "" + jmxPort, "-U", "monitor", "-P", "secret"));
        all.addAll(Arrays.asList(args));
        return java(all.toArray(new String[0]));
    }

    static String field(String line, String key) {
        // The key follows either "Flag" (first field) or "$" (later fields), and its value runs up
        // to the next "$". For example, field("FileSplitFlagmaxTime=5$processingTime=9$...",
        // "maxTime") gives "5".
        Matcher m = Pattern.compile("(?:Flag|\\$)" + key + "=([^$]*)\\$").matcher(line);
        assertTrue(key + " in " + line, m.find());
        return m.group(1);
    }

    static void requests(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            // Each request is a new connection that sends no cookie, so the servlet opens a new
            // session every time; managerCountsSessions relies on this.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/app").openConnection();
            assertEquals(200, c.getResponseCode());
            c.getInputStream().close();
        }
    }

    static void assertError(String expected, String[] result) {
        assertEquals("", result[0]);
        assertEquals("FileSplitFlagError=" + expected + "EndSplitFlag", result[1]);
    }

    @Test
    public void dependChecksConnectionAndCredentials() throws Exception {
        assertEquals("FileSplitFlagConnection=OK$EndSplitFlag", probe("-T", "depend")[0]);
        String[] wrong = probe("-P", "wrong", "-T", "depend");
        assertEquals("", wrong[0]);
        // With a wrong password the host's authenticator throws SecurityException, and its name
        // appears inside the error frame.
        assertTrue(wrong[1], wrong[1].matches("FileSplitFlagError=.*SecurityException.*EndSplitFlag"));
    }

    @Test
    public void jvmInfoGivesHeapAndNonHeapInMiB() throws Exception {
        String line = probe("-T", "JVMInfo")[0];
        // Each "#" becomes a capture group for a possibly negative decimal or E-notation number
        // followed by "$". Groups 1 to 8 follow the field order, so group 2 is HeapCommit, 3 is
        // HeapUsed and 4 is HeapUsage.
        Matcher m = Pattern.compile(("FileSplitFlagHeapMaxMemory=#HeapCommitMemory=#HeapUsedMemory=#HeapUsageMemory=#"
                + "NonHeapMaxMemory=#NonHeapCommitMemory=#NonHeapUsedMemory=#NonHeapUsageMemory=#EndSplitFlag")
                .replace("#", "(-?[0-9.E-]+)\\$")).matcher(line);
        assertTrue(line, m.matches());
        double committed = Double.parseDouble(m.group(2));
        double used = Double.parseDouble(m.group(3));
        // Usage is used as a percentage of committed heap; for example, used 32 and committed 128
        // must give 25.0.
        assertEquals(used * 100.0 / committed, Double.parseDouble(m.group(4)), 1e-9);
    }

    @Test
    public void requestProcessorCountsRequests() throws Exception {
        // Without -C the probe lists names, each followed by "*@".
        assertEquals("FileSplitFlagRequestProcessorName0=" + connector + "*@EndSplitFlag",
                probe("-T", "RequestProcessor")[0]);
        // Other tests also send requests to the shared host, so the count is compared against a
        // value read just before, not against an absolute number.
        long before = Long.parseLong(field(probe("-T", "RequestProcessor", "-C", connector)[0], "requestCount"));
        requests(3);
        String after = probe("-T", "RequestProcessor", "-C", connector)[0];
        assertEquals(before + 3, Long.parseLong(field(after, "requestCount")));
        // GET requests carry no body, so bytesReceived stays 0.0.
        assertTrue(after, after.matches("FileSplitFlagmaxTime=\\d+\\$processingTime=\\d+\\$requestCount=\\d+"
                + "\\$errorCount=0\\$bytesReceived=0\\.0\\$bytesSent=[0-9.E-]+\\$EndSplitFlag"));
    }

    @Test
    public void threadPoolGivesThreadCounts() throws Exception {
        assertEquals("FileSplitFlagThreadPoolName0=" + connector + "*@EndSplitFlag", probe("-T", "ThreadPool")[0]);
        String line = probe("-T", "ThreadPool", "-C", connector)[0];
        assertTrue(line, line.matches(
                "FileSplitFlagmaxThreads=200\\$currentThreadCount=\\d+\\$currentThreadsBusy=\\d+\\$EndSplitFlag"));
    }

    @Test
    public void managerCountsSessions() throws Exception {
        // Manager names are the context path followed by the host name in parentheses.
        assertEquals("FileSplitFlagManagerName0=/app(localhost)*@EndSplitFlag", probe("-T", "Manager")[0]);
        String before = probe("-T", "Manager", "-C", "/app(localhost)")[0];
        requests(2);
        String after = probe("-T", "Manager", "-C", "/app(localhost)")[0];
        for (String key : new String[]{"activeSessions", "sessionCounter"})
            assertEquals(Long.parseLong(field(before, key)) + 2, Long.parseLong(field(after, key)));
        // Two fresh sessions should change only these four counters; this assumes no session
        // expires between the two probes.
        for (String key : new String[]{"maxActiveSessions", "duplicates", "expiredSessions", "rejectedSessions"})
            assertEquals(field(before, key), field(after, key));
    }

    @Test
    public void errorsAreFramedOnStderrWithStatusZero() throws Exception {
        assertError("no parameter", java());
        // Calls java() rather than probe(), so no -p flag is passed at all.
        assertError("Port is empty.", java("-S", "RemoteJMX", "-I", "127.0.0.1", "-T", "depend"));
        assertError("Invalid connection type.", probe("-S", "LocalJMX", "-T", "depend"));
        assertError("task type \"Sessions\" is unknow.", probe("-T", "Sessions"));
        // A name without the "(host)" suffix makes the probe report a
        // StringIndexOutOfBoundsException in the error frame.
        String[] badName = probe("-T", "Manager", "-C", "/app");
        assertEquals("", badName[0]);
        assertTrue(badName[1], badName[1].matches(
                "FileSplitFlagError=Exception: java.lang.StringIndexOutOfBoundsException.*\\$EndSplitFlag"));

        // This second JMX server has an empty MBean server and no authenticator, so the connection
        // succeeds but finds no Manager MBeans.
        int emptyPort = freePort();
        LocateRegistry.createRegistry(emptyPort);
        JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + emptyPort + "/jmxrmi"),
                null, MBeanServerFactory.newMBeanServer()).start();
        // This case is reported on stdout with a lowercase "error" key, unlike the stderr errors
        // above.
        assertEquals("FileSplitFlagerror=ElementIsNullEndSplitFlag", probe("-p", "" + emptyPort, "-T", "Manager")[0]);
    }
}
