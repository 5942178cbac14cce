/*
 * Stand-in for the receipt printer (a device, not rebuilt here). Run it as
 *   java stubs/PrinterStandIn.java PORT OUTPUT_FILE STATE_FILE
 * It listens on 127.0.0.1:PORT, appends every byte it is sent to OUTPUT_FILE, except status
 * requests (ESC GS ETX 4 0 0), and answers each status request with a 4-byte status block built
 * from STATE_FILE, read anew at each request: the words coverOpen, paperEmpty, nearEnd and
 * offline that it holds are set (a missing file means all clear). It prints "listening" once ready.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PrinterStandIn {
    private static final byte[] STATUS_REQUEST = { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        OutputStream output = new FileOutputStream(args[1], true);
        Path stateFile = Paths.get(args[2]);
        System.out.println("listening");
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, output, stateFile)).start();
        }
    }

    private static void serve(Socket socket, OutputStream output, Path stateFile) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int matched = 0;
            int b;
            while (-1 != (b = in.read())) {
                if (b == STATUS_REQUEST[matched]) {
                    if (STATUS_REQUEST.length == ++matched) {
                        matched = 0;
                        synchronized (output) {
                            output.flush();
                        }
                        out.write(status(stateFile));
                        out.flush();
                    }
                    continue;
                }
                synchronized (output) {
                    // a partial request that did not go on was data
                    output.write(STATUS_REQUEST, 0, matched);
                    matched = 0;
                    if (b == STATUS_REQUEST[0]) {
                        matched = 1;
                    } else {
                        output.write(b);
                    }
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static byte[] status(Path stateFile) throws IOException {
        String state = Files.exists(stateFile) ? new String(Files.readAllBytes(stateFile)) : "";
        byte first = 0x10;
        byte third = 0x00;
        if (state.contains("offline")) {
            first |= 0x08;
        }
        if (state.contains("coverOpen")) {
            first |= 0x20;
        }
        if (state.contains("nearEnd")) {
            third |= 0x01;
        }
        if (state.contains("paperEmpty")) {
            third |= 0x04;
        }
        return new byte[] { first, 0x00, third, 0x00 };
    }
}
