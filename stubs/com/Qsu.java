// Small working replacement for the "shield" SDK: it keeps the card number and opens local tunnels,
// each a loopback port whose connections are forwarded both ways to the game server's host:port.
package com;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Qsu {
    private static boolean logging;
    private static String cardNumber;

    public static void Log() {
        logging = true;
    }

    public static void Initialize(String number) {
        cardNumber = number;
        say("Initialize " + number);
    }

    /** Returns the local port of a new tunnel to host:port, or -1 without a card number or a port. */
    public static int CreateSisle(String host, int port) {
        if (cardNumber == null) {
            return -1;
        }
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    Socket local = server.accept();
                    try {
                        Socket remote = new Socket(host, port);
                        pump(local, remote);
                        pump(remote, local);
                    } catch (IOException e) {
                        say("connect " + host + ":" + port + " failed: " + e);
                        local.close();
                    }
                }
            });
            say("CreateSisle " + host + ":" + port + " -> " + server.getLocalPort());
            return server.getLocalPort();
        } catch (IOException e) {
            say("CreateSisle failed: " + e);
            return -1;
        }
    }

    private static void pump(Socket from, Socket to) {
        daemon(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
                if (from.isOutputShutdown()) {
                    from.close();
                    to.close();
                }
            } catch (IOException e) {
                from.close();
                to.close();
            }
        });
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                say("tunnel stopped: " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void say(String message) {
        if (logging) {
            Log.i("Qsu", message);
        }
    }
}
