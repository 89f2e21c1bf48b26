package com.tallarix.camera.sony.device;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Console client that frames each typed command between STX and ETX and prints the framed reply
 * read back from the same socket.
 */
public class Debugotron9000 {

    private Socket s;
    private String host;
    private int port;
    private DataOutputStream out = null;
    private InputStream in = null;

    private Object ackLock = new Object();

    /**
     * Connect to the specified host and port
     *
     * @param host
     * @param port
     */
    public Debugotron9000(String host, int port) {
        this.host = host;
        this.port = port;

        // Any connect failure prints the trace and ends the process with status 0, so a
        // constructed instance always holds open streams.
        try {
            // Connect the socket
            this.s = new Socket(this.host, this.port);
            this.out = new DataOutputStream(s.getOutputStream());
            this.in = new BufferedInputStream(s.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Send the bytes to the wire
     *
     * @param bytes the data to send
     * @throws IOException
     */
    public void sendBytesToWire(byte[] bytes) throws IOException {
        try {
            // A frame is STX, the payload bytes as given, then ETX. There is no length field or
            // escaping.
            out.write(STX);
            out.write(bytes);
            out.write(ETX);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Read bytes from the wire
     *
     * @return the data received
     * @throws IOException
     */
    public byte[] readBytesFromWire() throws IOException {
        // Stays false until an STX arrives. Bytes before it, including ACKs, are printed and
        // dropped.
        boolean started = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Loop until STX, then loop until ETX
        while (s.isConnected()) {

            // Read the next byte
            int read = in.read();
            // End of stream returns null, even if part of a frame was already read.
            if (read < 0) {
                // Socket closed, exit
                return null;
            }

            if (!started) {
                // Not started yet - if we got STX, mark as started and continue
                if (read == STX) {
                    started = true;
                } else if (read == ACK) {
                    // we got an ACK
                    System.out.println("!!ACK!!");
                } else {
                    // Not started and not STX - not data for us, log it and continue
                    System.out.println("WHAT?" + read);
                }
                // STX itself is never stored in the payload.
                continue;
            }

            // Started so check for ETX
            if (read == ETX) {
                // End of the message - create the payload to return and break
                break;
            }

            // Not ETX - add to stream
            baos.write(read);
        }

        // If we found data then return it, otherwise just return null
        byte[] inBytes = null;
        // Null only when no STX was seen. An STX followed directly by ETX gives an empty array.
        if (started) {
            inBytes = baos.toByteArray();
        }
        return inBytes;
    }

    /**
     * Main routine
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        String cmd = null;
        Debugotron9000 dbg = null;

        for (int i = 0; i < args.length; i++) {
            System.out.println("ARG[" + i + "]:" + args[i]);
        }

        // The arguments are echoed first, so a bad invocation shows what was actually received.
        if (args.length != 2) {
            System.out.println("Usage: dbg <addr> <port>");
            System.exit(0);
        }

        // Create our debugger object
        dbg = new Debugotron9000(args[0], Integer.parseInt(args[1]));

        // Read commands until quit...
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.print("Prompt> ");
        try {
            while (true) {
                cmd = br.readLine();

                // "ZZ" is matched case-sensitively before upper-casing, so "zz" is sent to the
                // device as "ZZ".
                if (cmd == null || cmd.equals("ZZ")) {
                    // break out and quit
                    break;
                }

                // Send the command bytes
                dbg.sendBytesToWire(cmd.toUpperCase().getBytes());

                // Read a response; none comes once the peer has closed the connection
                byte[] reply = dbg.readBytesFromWire();
                if (reply == null) {
                    break;
                }
                System.out.println("<-{" + new String(reply) + "}");

                System.out.print("Prompt> ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Control characters
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ACK = 0x06;
}
