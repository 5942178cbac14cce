package com.starmicronics.ioconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A printer port over TCP. portName is "TCP:host", portSettings starts with the TCP port number
 * (anything after a comma is ignored), and timeoutMillis bounds the connect and each status read.
 */
public class IOPortConnection {

    /**
     * Status request (ESC GS ETX 4 0 0); the printer answers with a 4-byte status block.
     */
    private static final byte[] STATUS_REQUEST = new byte[] { 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00 };

    private Socket m_socket;
    private InputStream m_in;
    private OutputStream m_out;

    /**
     * Status requests sent whose replies have not been read yet.
     */
    private int m_pendingReplies;

    private IOPortConnection(Socket socket) throws IOException {
        m_socket = socket;
        m_in = socket.getInputStream();
        m_out = socket.getOutputStream();
        m_pendingReplies = 0;
    }

    /**
     * Opens the port.
     *
     * @exception IOPortConnectionException The name is not "TCP:host", the settings hold no port
     * number, or the printer cannot be reached within timeoutMillis.
     */
    public static IOPortConnection getPort(String portName, String portSettings, int timeoutMillis) throws IOPortConnectionException {
        if (null == portName || false == portName.toUpperCase().startsWith("TCP:")) {
            throw new IOPortConnectionException("Unsupported port name: " + portName);
        }
        Socket socket = new Socket();
        try {
            int tcpPort = Integer.parseInt(portSettings.split(",")[0].trim());
            socket.connect(new InetSocketAddress(portName.substring(4), tcpPort), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            socket.setTcpNoDelay(true);
            return new IOPortConnection(socket);
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException e2) {
            }
            throw new IOPortConnectionException("Failed to open " + portName + " " + portSettings, e);
        }
    }

    /**
     * Closes the port.
     */
    public static void releasePort(IOPortConnection port) {
        if (null != port) {
            try {
                port.m_socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads what has arrived, up to length bytes; 0 when nothing has.
     */
    public int readPort(byte[] buffer, int offset, int length) throws IOPortConnectionException {
        try {
            int available = Math.min(m_in.available(), length);
            if (0 >= available) {
                return 0;
            }
            return m_in.read(buffer, offset, available);
        } catch (IOException e) {
            throw new IOPortConnectionException("Failed to read the port", e);
        }
    }

    /**
     * Writes length bytes and returns the count written.
     */
    public int writePort(byte[] buffer, int offset, int length) throws IOPortConnectionException {
        try {
            m_out.write(buffer, offset, length);
            m_out.flush();
        } catch (IOException e) {
            throw new IOPortConnectionException("Failed to write the port", e);
        }
        if (STATUS_REQUEST.length == length && true == Arrays.equals(STATUS_REQUEST, 0, length, buffer, offset, offset + length)) {
            m_pendingReplies++;
        }
        return length;
    }

    /**
     * Requests the status and returns the reply to this request; replies left over from earlier
     * requests are read and dropped first.
     */
    public StarPrinterStatus retreiveStatus() throws IOPortConnectionException {
        writePort(STATUS_REQUEST, 0, STATUS_REQUEST.length);
        byte[] reply = new byte[4];
        try {
            while (0 < m_pendingReplies) {
                int read = 0;
                while (reply.length > read) {
                    int n = m_in.read(reply, read, reply.length - read);
                    if (0 > n) {
                        throw new IOException("The printer closed the connection");
                    }
                    read += n;
                }
                m_pendingReplies--;
            }
        } catch (IOException e) {
            throw new IOPortConnectionException("Failed to read the status", e);
        }
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = 0x08 == (reply[0] & 0x08);
        status.coverOpen = 0x20 == (reply[0] & 0x20);
        status.receiptPaperNearEmptyInner = 0x01 == (reply[2] & 0x01);
        status.receiptPaperEmpty = 0x04 == (reply[2] & 0x04);
        return status;
    }

    /**
     * Starts a checked block: the status before the data that follows.
     */
    public StarPrinterStatus beginCheckedBlock() throws IOPortConnectionException {
        return retreiveStatus();
    }

    /**
     * Ends a checked block: the status sent once the printer has taken everything written before.
     */
    public StarPrinterStatus endCheckedBlock() throws IOPortConnectionException {
        return retreiveStatus();
    }
}
