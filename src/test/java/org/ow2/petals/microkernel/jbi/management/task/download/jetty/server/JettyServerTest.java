/*
 * Tests the singleton server by sending HTTP GET requests to localhost port 8085, one context per
 * test, and checking each reply's content type, cache headers and body against a zip resource on
 * the test classpath. The class-level hooks start the singleton once before every test and stop it
 * after the last. Tests that stop the server call getInstance again before finishing, which
 * restarts it so later tests still find the port open.
 */
package org.ow2.petals.microkernel.jbi.management.task.download.jetty.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;
import org.mortbay.log.Log;

/**
 * Requests each context of the server started by {@link JettyServer#getInstance()} over HTTP.
 */
public class JettyServerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * getInstance is called only for its side effect of starting the server. Its return value is
     * ignored.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        JettyServer.getInstance();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        JettyServer.getInstance().stop();
    }

    /**
     * getResponseCode sends the request, so a closed port surfaces here as a ConnectException. Any
     * status other than 200 fails the calling test before the body is read.
     */
    private static HttpURLConnection get(String context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8085/" + context + "/")
                .openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    /**
     * Reads the whole response and closes the stream. An empty body yields a zero-length array.
     */
    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    private static byte[] archive() throws IOException {
        try (InputStream in = JettyServerTest.class.getResourceAsStream("/work/test-contentType.zip")) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void correctContentTypeSendsTheArchive() throws Exception {
        HttpURLConnection connection = get("CorrectContentType");
        assertEquals("application/zip", connection.getContentType());
        assertArrayEquals(archive(), body(connection));
    }

    /**
     * Returns the directory or jar the class was loaded from. It is used to build an isolated
     * classpath.
     */
    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    public void correctContentTypeSendsTheArchiveWhenTheInstallPathHoldsOrgEarlier() throws Exception {
        // Puts the copied classes under a folder whose name begins with org, in front of the
        // classes directory.
        File classes = new File(temporaryFolder.newFolder("organisation"), "classes");
        FileUtils.copyDirectory(new File(location(JettyServer.class).toURI()), classes);
        URL[] urls = { classes.toURI().toURL(), location(Server.class), location(Log.class),
                location(HttpServlet.class), location(IOUtils.class) };
        // Frees the port so the separately loaded server can bind it.
        JettyServer.getInstance().stop();
        // The null parent keeps the test's JettyServer out of reach. The loaded class therefore
        // has its own static singleton and must be driven by reflection.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            Class<?> installed = loader.loadClass(JettyServer.class.getName());
            Object server = installed.getMethod("getInstance").invoke(null);
            try {
                assertArrayEquals(archive(), body(get("CorrectContentType")));
            } finally {
                // Stops the isolated server even if the assertion fails, so the port is free for
                // the restart below.
                installed.getMethod("stop").invoke(server);
            }
        } finally {
            // Restarts the test's own singleton for the tests that follow.
            JettyServer.getInstance();
        }
    }

    @Test
    public void correctContentTypeWithCharsetSendsTheArchive() throws Exception {
        HttpURLConnection connection = get("CorrectContentTypeWithCharset");
        assertEquals("application/zip; charset=UTF-8", connection.getContentType());
        assertArrayEquals(archive(), body(connection));
    }

    @Test
    public void wrongContentTypeSendsNoCacheHeadersAndNoBody() throws Exception {
        HttpURLConnection connection = get("WrongContentType");
        assertEquals("application/toto", connection.getContentType());
        assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
        assertEquals("no-cache", connection.getHeaderField("Pragma"));
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", connection.getHeaderField("Expires"));
        assertEquals(0, body(connection).length);
    }

    @Test
    public void withoutContentTypeSendsNoContentTypeAndNoBody() throws Exception {
        HttpURLConnection connection = get("WithoutContentType");
        assertNull(connection.getContentType());
        assertEquals(0, body(connection).length);
    }

    /**
     * Once stopped, the connection must be refused. getInstance must then return the same object
     * and listen again, which the final request checks.
     */
    @Test
    public void stopClosesThePortAndGetInstanceStartsItAgain() throws Exception {
        JettyServer server = JettyServer.getInstance();
        server.stop();
        try {
            get("WithoutContentType");
            fail("The stopped server answered");
        } catch (ConnectException expected) {
        }
        assertSame(server, JettyServer.getInstance());
        get("WithoutContentType");
    }
}
