package dispatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer (a device): it listens on 127.0.0.1 and appends every byte
 * it receives, connection after connection, to a file, as a raw-text printer would print them.
 * The app reaches it through the server's printer tag "127.0.0.1:port".
 * Manual run: java dispatch.PrinterStandIn port file
 */
public class PrinterStandIn {

    private final ServerSocket server;
    private final Thread thread;

    private PrinterStandIn(ServerSocket server, final File out) {
        this.server = server;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!PrinterStandIn.this.server.isClosed()) {
                    try (Socket socket = PrinterStandIn.this.server.accept();
                         InputStream in = socket.getInputStream();
                         OutputStream file = new FileOutputStream(out, true)) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            file.write(buf, 0, n);
                            file.flush();
                        }
                    } catch (IOException e) {
                        // closed by stop(), or a broken connection
                    }
                }
            }
        }, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Port 0 takes a free port; see port(). */
    public static PrinterStandIn start(int port, File out) {
        try {
            return new PrinterStandIn(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
            thread.join(2000);
        } catch (IOException | InterruptedException e) {
            // stopping anyway
        }
    }

    public static void main(String[] args) throws InterruptedException {
        PrinterStandIn printer = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("printer stand-in on 127.0.0.1:" + printer.port() + " -> " + args[1]);
        printer.thread.join();
    }
}
