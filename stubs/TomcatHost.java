/*
 * Starts a real Apache Tomcat 6 (embedded, from Maven Central) with remote JMX for the probe to
 * read. It is no part of the probe: the tests and the README start it as the server under watch.
 *
 * Usage: TomcatHost JMXPORT HTTPPORT [USER PASSWORD]
 */
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Embedded;

/**
 * Starts an embedded Tomcat on a new temporary base directory, with one context at /app whose
 * servlet opens a session on every GET, and then serves the platform MBean server over RMI JMX on
 * 127.0.0.1. With four or more arguments, JMX logins must match the third and fourth exactly, as a
 * two-element string array.
 */
public class TomcatHost {
    /** Opens an HTTP session on each request, so the Manager MBean has sessions to count. */
    public static class SessionServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("session " + req.getSession(true).getId());
        }
    }

    public static void main(String[] args) throws Exception {
        int jmxPort = Integer.parseInt(args[0]);
        int httpPort = Integer.parseInt(args[1]);
        File base = Files.createTempDirectory("tomcat6").toFile();
        System.setProperty("catalina.base", base.getPath());
        System.setProperty("catalina.home", base.getPath());

        Embedded embedded = new Embedded();
        embedded.setUseNaming(false);
        Engine engine = embedded.createEngine();
        engine.setName("Catalina");
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", base.getPath());
        engine.addChild(host);
        Context context = embedded.createContext("/app", base.getPath());
        Wrapper wrapper = context.createWrapper();
        wrapper.setName("session");
        wrapper.setServletClass(SessionServlet.class.getName());
        context.addChild(wrapper);
        context.addServletMapping("/*", "session");
        host.addChild(context);
        embedded.addEngine(engine);
        embedded.addConnector(embedded.createConnector("127.0.0.1", httpPort, false));
        embedded.start();

        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        LocateRegistry.createRegistry(jmxPort);
        Map<String, Object> env = new HashMap<String, Object>();
        if (args.length >= 4) {
            final String[] allowed = {args[2], args[3]};
            env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
                public Subject authenticate(Object credentials) {
                    if (credentials instanceof String[] && Arrays.equals((String[]) credentials, allowed))
                        return new Subject();
                    throw new SecurityException("Authentication failed");
                }
            });
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer()).start();
        System.out.println("Tomcat 6 ready: JMX " + url + ", HTTP http://127.0.0.1:" + httpPort + "/app");
    }
}
