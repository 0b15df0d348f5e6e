/*
 * Exchanges length-prefixed messages over a socket, each frame being a 4-byte big-endian length
 * followed by that many payload bytes. receive pulls the header and body through read, which first
 * drains bytes left over from the previous frame, and puts any bytes read past the current frame
 * back into bufferStream for the next call. Streams are opened lazily on the first receive or
 * send, and close nulls the socket so later calls fail with "socket closed".
 */
package com.callelia.util.SocketInvoke.transmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Receive and send message to remote server by protocol { (INT) echo length + (DATA) content }
 */
public abstract class SocketAccess {
    /**
     * 验证对方发过来的动态长度数据是否合法
     */
    public interface DynamicDataValidator {
        /**
         * 验证对方发过来的动态长度数据是否合法
         * data为已收取的数据，offset为前一次验证至今收到的数据偏移值，recvLen为收到的数据总长度，dataLen为对方要发过来的数据总长度
         * 若验证通过返回null，否则返回要发回给对方的错误信息
         */
        byte[] validateDynamicData(byte[] data, int offset, int recvLen, int dataLen);
    }

    public static class SocketClosedByRemoteException extends IOException {
        private static final long serialVersionUID = 6452237048996496119L;
    }

    Socket socket;
    InputStream istream;
    OutputStream ostream;
    /**
     * 最后一条错误信息
     */
    byte[] errmsg;
    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Holds bytes read beyond the end of a frame; read, receive and close all lock on it before
     * touching it.
     */
    ByteArrayOutputStream bufferStream;

    public SocketAccess(Socket socket) throws IOException {
        errmsg = null;
        bufferStream = new ByteArrayOutputStream(READ_BUFFER_SIZE);
        connected = true;
        this.socket = socket;
    }

    /**
     * set timeout IN MILLISECONDS
     */
    public boolean setTimeout(int timeoutMilsec) {
        try {
            socket.setSoTimeout(timeoutMilsec);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * returning the remote wait time IN MILLISECONDS
     */
    public int getTimeout() {
        try {
            return socket.getSoTimeout();
        } catch (Exception e) {
            return -1;
        }
    }

    public void close() throws IOException {
        if (socket != null && socket.isConnected())
            socket.close();
        // With the socket null, isConnected returns false and send or receive throw "socket
        // closed"; leftover buffered bytes are discarded too.
        socket = null;
        istream = null;
        ostream = null;
        synchronized (bufferStream) {
            bufferStream.reset();
        }
    }

    public boolean isConnected() {
        if (socket == null)
            return false;
        else if (socket.isClosed()) {
            // Dropping the closed socket makes later calls treat it as absent, so getPort then
            // returns 0.
            socket = null;
            return false;
        } else
            return socket.isConnected();
    }

    public int getPort() {
        if (socket == null)
            return 0;
        return socket.getPort();
    }

    public InetAddress getAddress() {
        if (socket == null)
            return null;
        return socket.getInetAddress();
    }

    /*
     * read up to length bytes (buffered data first, then from remote) and return how much data read. returns -1 if nothing could be read
     */
    protected int read(byte[] buffer, int offset, int length) throws IOException {
        int truncateLen = 0;
        boolean readed = false;
        synchronized (bufferStream) {
            if (bufferStream.size() > 0) {
                // Example: with 6 bytes buffered and length 4, 4 bytes are copied out and 2 are
                // written back; with only 2 buffered, both are copied and the socket is asked for
                // the other 2.
                truncateLen = Math.min(length, bufferStream.size());
                byte[] array = bufferStream.toByteArray();
                bufferStream.reset();
                System.arraycopy(array, 0, buffer, offset, truncateLen);
                readed = true;
                if (array.length - truncateLen > 0) {
                    bufferStream.write(array, truncateLen, array.length - truncateLen);
                }
            }
        }
        if (truncateLen == length)
            return truncateLen;
        try {
            int len = istream.read(buffer, offset + truncateLen, length - truncateLen);
            if (len > 0) {
                readed = true;
                truncateLen += len;
            }
        } catch (SocketTimeoutException e) {
            // A read timeout closes the connection before the exception propagates, so a timed-out
            // instance is not reused.
            close();
            throw e;
        }
        // -1 only when neither the buffer nor the socket produced a byte, which callers treat as
        // end of stream.
        return readed ? truncateLen : -1;
    }

    /**
     * Receive the variable length of data which has the frame header with the data length
     */
    public byte[] receive() throws IOException {
        return receive(new DynamicDataValidator() {
            @Override
            public byte[] validateDynamicData(byte[] data, int offset, int recvLen, int dataLen) {
                return null;
            }
        });
    }

    /**
     * Receive the variable length of data which has the frame header with the data length
     */
    public byte[] receive(DynamicDataValidator validator) throws IOException {
        if (socket == null)
            throw new IOException("socket closed");
        if (istream == null)
            istream = socket.getInputStream();
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int readed = read(buffer, 0, 4), more;
        // Loops until all 4 header bytes are in, since the length can arrive split across several
        // reads.
        while (readed > 0 && readed < 4 && (more = read(buffer, readed, 4 - readed)) != -1)
            readed += more;
        if (readed == -1) {
            close();
            throw new SocketClosedByRemoteException();
        }
        if (readed < 4) {
            close();
            throw new IOException("bad data from remote:" + buffer);
        }

        // Decodes the header as a big-endian int, the ByteBuffer default and the order send
        // writes.
        int dataLen = ((ByteBuffer) ByteBuffer.allocate(4).put(buffer, 0, 4).flip()).getInt();
        if (dataLen < 0) {
            close();
            throw new IOException("bad data length from remote: " + dataLen);
        }
        // This first call passes null data and zero counts so the validator can reject the
        // announced length before any body bytes are buffered.
        byte[] dynamicError = validator.validateDynamicData(null, 0, 0, dataLen);
        if (dynamicError != null) {
            close();
            throw new IOException("validation failure on remote data");
        }

        // Initial capacity is capped at 10240 bytes so a large announced length is not allocated
        // up front; the buffer grows as bytes arrive.
        byte[] receiveBuffer = new byte[Math.min(dataLen, 10240)];
        readed = 0;
        int offset = 0;
        int validated = 0;
        while (offset < dataLen && (readed = read(buffer, 0, buffer.length)) != -1) {
            // Copies only the part that belongs to this frame; offset still advances by the whole
            // read, so an overshoot past dataLen is caught below.
            System.arraycopy(buffer, 0, receiveBuffer, offset, Math.min(readed, dataLen - offset));
            offset += readed;
            // The validator sees the whole body so far plus validated, where the previous call
            // stopped, so it can check only the new bytes.
            dynamicError = validator.validateDynamicData(receiveBuffer, validated, offset, dataLen);
            if (dynamicError != null) {
                try {
                    // The validator's bytes go back as a framed reply before closing; a send
                    // failure is only printed so the validation IOException is still thrown.
                    send(dynamicError);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                close();
                throw new IOException("validation failure on remote data");
            }
            validated = offset;

            // Grows by 1.5x plus one, capped at dataLen, when the next full read might not fit.
            // Example: dataLen 20000 starts at 10240 and at offset 10240 grows to 15361.
            if (receiveBuffer.length < offset + buffer.length) {
                byte[] swap = new byte[Math.min((int) (receiveBuffer.length * 1.5 + 1), dataLen)];
                System.arraycopy(receiveBuffer, 0, swap, 0, Math.min(offset, receiveBuffer.length));
                receiveBuffer = swap;
            }
            if (offset < dataLen)
                continue;
            else {
                // keep the bytes beyond this frame for the next read
                if (offset > dataLen) {
                    synchronized (bufferStream) {
                        // Example: dataLen 10 and a 30-byte read give offset 30, so 20 bytes
                        // starting at index 10 of buffer are kept for the next receive.
                        bufferStream.write(buffer, readed + dataLen - offset, offset - dataLen);
                    }
                }
                break;
            }
        }
        if (readed == -1)
            close();

        if (offset < dataLen) {
            close();
            throw new IOException("remote returned wrong data length!");
        }
        return receiveBuffer;
    }

    /**
     * send variable length of data with frame header of data length
     */
    public void send(byte[] buffer) throws IOException {
        send(buffer, 0, buffer.length);
    }

    public void send(byte[] buffer, int offset, int length) throws IOException {
        if (socket == null)
            throw new IOException("socket closed");
        if (ostream == null)
            ostream = socket.getOutputStream();
        ByteBuffer size = ByteBuffer.allocate(4);
        size.putInt(length);
        try {
            ostream.write(size.array());
            ostream.write(buffer, offset, length);
            ostream.flush();
        } catch (IOException e) {
            // On a write failure, bytes the remote already sent are read as its error frame,
            // skipping the 4-byte length header, and kept for errMsg; otherwise any earlier
            // message is cleared.
            if (istream != null && istream.available() > 0) {
                try {
                    byte[] msg = new byte[istream.available()];
                    int received = istream.read(msg);
                    if (received > 4)
                        errmsg = Arrays.copyOfRange(msg, 4, received);
                } catch (Exception ecx) {
                    // do nothing
                }
            } else
                errmsg = null;
            close();
            throw e;
        }
    }

    public byte[] errMsg() {
        return errmsg;
    }

    boolean connected;
}
