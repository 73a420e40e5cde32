/*
 * Runs an embedded Jetty HTTP server whose four fixed paths answer GET requests with different
 * content-type behaviour, serving a test archive to download. The private constructor reads a
 * ServerConfig to build a bounded thread pool and one NIO connector. createAllServlets then
 * installs a handler collection with one context per servlet, and start launches the server.
 * getInstance keeps one lazily built instance and, whenever that server is not started, installs
 * the servlets again and restarts it. stop detaches the handlers first, so a later getInstance has
 * to rebuild them, and it does.
 */
package org.ow2.petals.microkernel.jbi.management.task.download.jetty.server;

import java.util.logging.Logger;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;
import org.ow2.petals.microkernel.jbi.management.task.download.jetty.servlets.CorrectContentTypeServlet;
import org.ow2.petals.microkernel.jbi.management.task.download.jetty.servlets.CorrectContentTypeWithCharsetServlet;
import org.ow2.petals.microkernel.jbi.management.task.download.jetty.servlets.WithoutContentTypeServlet;
import org.ow2.petals.microkernel.jbi.management.task.download.jetty.servlets.WrongContentTypeServlet;

public class JettyServer {

    
    /**
     * Used only by start and stop, for info-level messages.
     */
    private Logger log = Logger.getLogger(JettyServer.class.getName());

    /**
     * 4096 * 4 = 16384 bytes, passed to the connector as its header buffer size.
     */
    public final static int HEADER_BUFFER_SIZE = 4096 * 4; // 16K

    /**
     * Set by the first getInstance call and never cleared, not even by stop.
     */
    private static JettyServer instance = null;

    /**
     * These four servlet fields are assigned by the create methods, so each createAllServlets call
     * replaces them with new servlet objects.
     */
    private CorrectContentTypeServlet correctContentTypeServlet;

    private CorrectContentTypeWithCharsetServlet correctContentTypeWithCharsetServlet;

    private WrongContentTypeServlet wrongContentTypeServlet;

    private WithoutContentTypeServlet withoutContentTypeServlet;


    /**
     * Kept after construction for the log line in start and for getConfig.
     */
    private ServerConfig config;

    private org.mortbay.jetty.Server server;

    /**
     * Sized from config, which defaults to 4 minimum and 512 maximum threads.
     */
    private BoundedThreadPool threadPool;




    /**
     * Private jetty server object
     */
    private JettyServer(ServerConfig config) {
        // Nothing is routed or started here: the server has no handler until createAllServlets
        // runs.
        this.config = config;

        ///////////
        // Configures the Jetty thread pool
        threadPool = new BoundedThreadPool();
        threadPool.setName("SoapJettyThreadPool");
        threadPool.setMaxThreads(this.config.getJettyThreadMaxPoolSize());
        threadPool.setMinThreads(this.config.getJettyThreadMinPoolSize());

        ///////////
        // Configures the Jetty connector
        SelectChannelConnector nioConnector = new SelectChannelConnector();
        nioConnector.setPort(this.config.getPort());
        // The connector binds to one host only when restrict is true; otherwise it listens on
        // every interface, which start logs as "*".
        if (this.config.isRestrict()) {
            nioConnector.setHost(this.config.getHost());
        }

        // Set header buffer larger to avoid errors
        nioConnector.setHeaderBufferSize(HEADER_BUFFER_SIZE);
        nioConnector.setStatsOn(false);

        // Number of acceptor threads taken from config, 4 by default.
        nioConnector.setAcceptors(this.config.getJettyAcceptors());

        ///////////
        // Configures the Jetty server
        server = new org.mortbay.jetty.Server();
        server.setConnectors(new Connector[] { nioConnector });
        server.setThreadPool(threadPool);
    }

    /**
     * setHandler replaces any earlier collection, so calling this again swaps in fresh contexts
     * instead of adding duplicates; it must run before start for any path to be served.
     */
    public void createAllServlets() {
        // Create servlet handler
        ContextHandlerCollection contexts = new ContextHandlerCollection();

        // Set the handler
        server.setHandler(contexts);

        // Each call registers its context in the collection by passing it to the Context
        // constructor.
        createCorrectContentTypeServlet(contexts);
        createCorrectContentTypeWithCharsetServlet(contexts);
        createWrongContentTypeServlet(contexts);
        createWithoutContentTypeServlet(contexts);
        
    }

    /**
     * With the servlet mapped at "/", every path under the context, such as /WithoutContentType/x,
     * reaches it.
     */
    private void createWithoutContentTypeServlet(ContextHandlerCollection contexts) {
        // Create the /WithoutContentType context
        Context withoutContentTypeContext = new Context(contexts,
                "/WithoutContentType", Context.SESSIONS);

        withoutContentTypeServlet = new WithoutContentTypeServlet();
        final ServletHolder withoutContentTypeServletHolder = new ServletHolder(withoutContentTypeServlet);

        withoutContentTypeServletHolder.setName("WithoutContentTypeServlet");
        // Init orders are 1 for the wrong-type servlet, 2 for both correct-type servlets and 3 for
        // this one, so this one loads last.
        withoutContentTypeServletHolder.setInitOrder(3);

        withoutContentTypeContext.addServlet(withoutContentTypeServletHolder, "/");

    }
    private void createWrongContentTypeServlet(ContextHandlerCollection contexts) {
        // Create the /WrongContentType context
        Context wrongContentTypeContext = new Context(contexts,
                "/WrongContentType", Context.SESSIONS);

        wrongContentTypeServlet = new WrongContentTypeServlet();
        final ServletHolder wrongContentTypeServletHolder = new ServletHolder(wrongContentTypeServlet);

        wrongContentTypeServletHolder.setName("WrongContentTypeServlet");
        wrongContentTypeServletHolder.setInitOrder(1);

        wrongContentTypeContext.addServlet(wrongContentTypeServletHolder, "/");

    }

    private void createCorrectContentTypeServlet(ContextHandlerCollection contexts) {
        // Create the /CorrectContentType context
        Context correctContentTypeContext = new Context(contexts, "/CorrectContentType", Context.SESSIONS);

        correctContentTypeServlet = new CorrectContentTypeServlet();
        final ServletHolder correctContentTypeServletHolder = new ServletHolder(correctContentTypeServlet);

        correctContentTypeServletHolder.setName("CorrectContentTypeServlet");
        correctContentTypeServletHolder.setInitOrder(2);

        correctContentTypeContext.addServlet(correctContentTypeServletHolder, "/");

    }

    private void createCorrectContentTypeWithCharsetServlet(ContextHandlerCollection contexts) {
        Context correctContentTypeWithCharsetContext = new Context(contexts, "/CorrectContentTypeWithCharset",
                Context.SESSIONS);

        correctContentTypeWithCharsetServlet = new CorrectContentTypeWithCharsetServlet();
        final ServletHolder correctContentTypeWithCharsetServletHolder = new ServletHolder(
                correctContentTypeWithCharsetServlet);

        correctContentTypeWithCharsetServletHolder.setName("CorrectContentTypeWithCharsetServlet");
        correctContentTypeWithCharsetServletHolder.setInitOrder(2);

        correctContentTypeWithCharsetContext.addServlet(correctContentTypeWithCharsetServletHolder, "/");

    }

    /**
     * Builds and starts the shared instance through getInstance.
     */
    public static void main(String[] args) throws Exception {
        getInstance();
    }

    /**
     * On the first call this constructs, installs the servlets and starts; later the started check
     * skips the rebuild.
     */
    public static JettyServer getInstance() throws Exception {
        if (instance == null) {

            instance = new JettyServer(new ServerConfig());
            instance.createAllServlets();
            instance.start();


        }
            // Reached on later calls, for example after stop has run: the handlers are installed
            // again before the restart, because stop removed them.
            if(!instance.getServer().isStarted()){
            instance.createAllServlets();
            instance.start();
                }
        return instance;
    }

    public void start() throws Exception {
        log.info("Starting Jetty server...");
        // With the defaults this logs "Host : * / Port : 8085 / Jetty Max poolsize : 512 / Jetty
        // Min poolsize : 4 / Jetty Acceptors size : 4".
        log.info("Host : " + (!config.isRestrict() ? "*" : config.getHost() + " (restricted)") + " / Port : "
                + config.getPort() + " / Jetty Max poolsize : " + config.getJettyThreadMaxPoolSize()
                + " / Jetty Min poolsize : " + config.getJettyThreadMinPoolSize() + " / Jetty Acceptors size : "
                + config.getJettyAcceptors());

        server.start();
    }

    public void stop() throws Exception {
        log.info("Stop and kill Jetty server...");
        // Handlers are removed both from getHandlers and from getChildHandlers before stopping, so
        // a restart needs createAllServlets.
        for (Handler h : server.getHandlers()) {
            server.removeHandler(h);
        }
        for (Handler h : server.getChildHandlers()) {
            server.removeHandler(h);
        }
        server.stop();
    }

    public org.mortbay.jetty.Server getServer() {
        return server;
    }

    public ServerConfig getConfig() {
        return config;
    }


}
