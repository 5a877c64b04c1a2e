/*
 * Stand-in for TrueTime's implementation: an SNTP query (Apache Commons Net) to the host and port
 * named by the system properties truetime.host and truetime.port. With no host set it answers as a
 * server that does not answer: no time.
 */
package com.instacart.truetime.time;

import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TrueTimeImpl implements TrueTime {
    public static final String HOST_PROPERTY = "truetime.host";
    public static final String PORT_PROPERTY = "truetime.port";

    private volatile Long offsetMillis;

    @Override
    public void sync() {
        Thread thread = new Thread(this::query);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public boolean hasTheTime() {
        return offsetMillis != null;
    }

    @Override
    public Date nowTrueOnly() {
        Long offset = offsetMillis;
        if (offset == null) {
            throw new IllegalStateException("TrueTime has not been synced");
        }
        return new Date(System.currentTimeMillis() + offset);
    }

    private void query() {
        String hostName = System.getProperty(HOST_PROPERTY);
        if (hostName == null) {
            return;
        }
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(java.time.Duration.ofSeconds(5));
        try {
            client.open();
            InetAddress host = InetAddress.getByName(hostName);
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "123"));
            TimeInfo info = client.getTime(host, port);
            info.computeDetails();
            if (info.getOffset() != null) {
                offsetMillis = info.getOffset();
            }
        } catch (Exception ignored) {
            // No answer: hasTheTime stays false.
        } finally {
            client.close();
        }
    }
}
