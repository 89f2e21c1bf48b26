/* Stand-in for the host framework (com.tallarix.gear / com.tallarix.common), which cannot be had here: only what the plug-in calls. */
package com.tallarix.common.connection.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client that hands its streams to a processor and connects again after a short pause
 * whenever the connection ends, until it is destroyed.
 */
public class GenericConnection {
    public interface ICommandProcessor {
        void connected(Socket socket, DataInputStream dis, DataOutputStream dos);

        boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException;

        void disconnected(Socket socket);
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 2000;
    private static final long RETRY_MILLIS = 1000;

    private final String host;
    private final int port;
    private volatile ICommandProcessor processor;
    private volatile boolean started;
    private volatile boolean destroyed;
    private volatile boolean connected;
    private volatile Socket socket;

    public GenericConnection(String host, int port, ICommandProcessor processor) {
        this.host = host;
        this.port = port;
        this.processor = processor;
    }

    public void setProcessor(ICommandProcessor processor) {
        this.processor = processor;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread(this::run, "GenericConnection " + host + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    public boolean isStarted() {
        return started && !destroyed;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Drops the socket; the connection thread connects again. */
    public void restart() {
        closeSocket();
    }

    /** Drops the socket for good; the processor is not told of this disconnect. */
    public void destroyConnection() {
        destroyed = true;
        closeSocket();
        synchronized (this) {
            notifyAll();
        }
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Records the end of the stream, which readAndProcessCommand does not report. */
    private static class EndAwareInputStream extends FilterInputStream {
        volatile boolean ended;

        EndAwareInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int r = super.read();
            ended |= (r < 0);
            return r;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int r = super.read(b, off, len);
            ended |= (r < 0);
            return r;
        }
    }

    private void run() {
        while (isStarted()) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
                socket = s;
                if (destroyed) {
                    s.close();
                    break;
                }
                EndAwareInputStream in = new EndAwareInputStream(s.getInputStream());
                DataInputStream dis = new DataInputStream(in);
                DataOutputStream dos = new DataOutputStream(s.getOutputStream());
                connected = true;
                processor.connected(s, dis, dos);
                while (isStarted() && !in.ended) {
                    try {
                        if (!processor.readAndProcessCommand(s, dis, dos)) {
                            break;
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // not connected, or the connection dropped
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            boolean wasConnected = connected;
            connected = false;
            try {
                s.close();
                if (wasConnected && !destroyed) {
                    processor.disconnected(s);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                try {
                    if (!destroyed) {
                        wait(RETRY_MILLIS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
