package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

/**
 * Starts the stand-ins of stubs/ in the test's JVM, on free loopback ports, and reads what they print.
 */
public class TestServers {

    /**
     * SimpleAxisServer with the first server-config.wsdd and the services of the others (its
     * AxisServer is one for the whole JVM), in which each replacements[i] is replaced by
     * replacements[i + 1]; returns its port.
     */
    public static int start(String[] wsdds, String[] replacements) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(wsdds[0])), "UTF-8");
        for (int w = 1; w < wsdds.length; w++) {
            String other = new String(Files.readAllBytes(Paths.get(wsdds[w])), "UTF-8");
            String service = other.substring(other.indexOf("<service"), other.lastIndexOf("</deployment>"));
            text = text.replace("</deployment>", service + "</deployment>");
        }
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        text = text.replace("localhost:8282", "localhost:" + socket.getLocalPort());
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new FileProvider(new ByteArrayInputStream(text.getBytes("UTF-8"))));
        server.setServerSocket(socket);
        server.start(true);
        return server.getServerSocket().getLocalPort();
    }

    /**
     * The QuoteService set-up with the observer and, in the same server, the manager stand-in
     * with its manager.properties.
     */
    public static int startQuoteServiceAndManager(String[] replacements) throws Exception {
        System.setProperty("manager.config", "stubs/manager/manager.properties");
        return start(new String[] { "stubs/service/server-config.wsdd", "stubs/manager/server-config.wsdd" },
            replacements);
    }

    /**
     * From now on, what is printed is also kept in the returned buffer.
     */
    public static ByteArrayOutputStream captureOut() {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
                buffer.write(b);
            }
        }, true));
        return buffer;
    }

    /**
     * The first printed line that holds all the texts, waiting up to 20 seconds for it.
     */
    public static String waitFor(ByteArrayOutputStream printed, String[] texts) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            String[] lines = printed.toString().split("\n");
            for (int i = 0; i < lines.length; i++) {
                boolean all = true;
                for (int t = 0; t < texts.length; t++) {
                    all = all && lines[i].indexOf(texts[t]) != -1;
                }
                if (all) {
                    return lines[i];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing printed holds " + java.util.Arrays.asList(texts));
    }

    /**
     * Has the manager stand-in serve stubs/manager/manager.properties with the lines added, which
     * replace its keys of the same name; returns the file, read again on every pull.
     */
    public static Path managerConfig(String lines) throws Exception {
        Path config = Files.createTempFile("manager", ".properties");
        Files.write(config, (new String(Files.readAllBytes(Paths.get("stubs/manager/manager.properties")), "UTF-8")
            + lines).getBytes("UTF-8"));
        System.setProperty("manager.config", config.toString());
        return config;
    }

    /**
     * Posts a sample request of stubs/service to the service and returns the answer, a fault too.
     */
    public static String post(int port, String requestFile) throws Exception {
        return postText(port, new String(Files.readAllBytes(Paths.get("stubs/service", requestFile)), "UTF-8"));
    }

    /**
     * Posts the request to the service and returns the answer, a fault too.
     */
    public static String postText(int port, String request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port
            + "/axis/services/QuoteService").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        connection.getOutputStream().write(request.getBytes("UTF-8"));
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            answer.write(b);
        }
        return answer.toString("UTF-8");
    }
}
