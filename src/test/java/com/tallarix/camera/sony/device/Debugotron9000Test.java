package com.tallarix.camera.sony.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class Debugotron9000Test {

    @Test
    public void framesRequestAndReadsFramedAnswers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Debugotron9000 dbg = new Debugotron9000("127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                dbg.sendBytesToWire("22,A9,00,00".getBytes());
                InputStream in = peer.getInputStream();
                byte[] frame = new byte[13];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) in.read();
                }
                assertEquals("\u000222,A9,00,00\u0003", new String(frame));

                // An ACK and stray bytes before STX are skipped; STX ETX alone is an empty answer.
                OutputStream out = peer.getOutputStream();
                out.write("\u0006x\u000223,a9,40,a5\u0003\u0002\u0003".getBytes());
                out.flush();
                assertEquals("23,a9,40,a5", new String(dbg.readBytesFromWire()));
                assertArrayEquals(new byte[0], dbg.readBytesFromWire());

                peer.close();
                assertNull(dbg.readBytesFromWire());
            }
        }
    }

    @Test
    public void consoleEndsWhenThePeerCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    while (s.getInputStream().read() != 3) {
                        // the first request arrives, then the peer goes
                    }
                } catch (Exception e) {
                    // the test fails on its own
                }
            });
            peer.start();
            InputStream stdin = System.in;
            try {
                System.setIn(new ByteArrayInputStream("22,a9,00,00\n22,a9,00,00\nZZ\n".getBytes()));
                Debugotron9000.main(new String[] {"127.0.0.1", Integer.toString(server.getLocalPort())});
            } finally {
                System.setIn(stdin);
            }
            peer.join();
        }
    }
}
