/*
 * Holds the settings that JettyServer reads when it builds its connector and thread pool. Defaults
 * are port 8085, host localhost with restrict off, threads between 4 and 512, and 4 acceptors. The
 * host has no setter, so it stays localhost and is applied only when restrict is set true.
 */
package org.ow2.petals.microkernel.jbi.management.task.download.jetty.server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ServerConfig {

    /** Port configuration */
    private int port = 8085;

    /**
     * Starts empty in the constructor and grows only through the two protected add methods.
     */
    private List<InetAddress> addresses;

    private String host = "localhost";

    private boolean restrict = false;


    /** Jetty threadpool configuration */
    protected int jettyThreadMaxPoolSize = 512;

    protected int jettyThreadMinPoolSize = 4;

    protected int jettyAcceptors = 4;


    public ServerConfig() {
        addresses = new ArrayList<InetAddress>();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    protected void addAddress(InetAddress ia) {
        this.addresses.add(ia);
    }

    /**
     * Only IPv4 addresses are accepted here; they are appended to the general address list.
     */
    protected void addAddresses(Set<Inet4Address> addresses) {
        this.addresses.addAll(addresses);
    }

    public int getJettyThreadMaxPoolSize() {
        return jettyThreadMaxPoolSize;
    }

    /**
     * No check against the minimum is made, so the caller has to keep max at or above min.
     */
    public void setJettyThreadMaxPoolSize(int jettyThreadMaxPoolSize) {
        this.jettyThreadMaxPoolSize = jettyThreadMaxPoolSize;
    }

    public int getJettyThreadMinPoolSize() {
        return jettyThreadMinPoolSize;
    }

    public void setJettyThreadMinPoolSize(int jettyThreadMinPoolSize) {
        this.jettyThreadMinPoolSize = jettyThreadMinPoolSize;
    }

    public int getJettyAcceptors() {
        return jettyAcceptors;
    }

    public void setJettyAcceptors(int jettyAcceptors) {
        this.jettyAcceptors = jettyAcceptors;
    }

    public String getHost() {
        return host;
    }

    public boolean isRestrict() {
        return restrict;
    }

    public void setRestrict(boolean restrict) {
        this.restrict = restrict;
    }

}
