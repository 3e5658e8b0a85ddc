/*
 * Wraps a DatagramSocket with stream-based encoding: callers write a message through dataOut and
 * send it, or, after recv returns 0, parse the received packet through getDataIn, which reads the
 * receive buffer from its start. init must run before any send or recv because it creates the
 * socket and streams, and calling it again closes the previous ones first. The send methods are
 * synchronized with each other, but recv is not.
 */
package com.smarthome.proto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpSocket {
    protected DatagramSocket socket = null;
    protected DataOutputStream dataOut;
    private ByteArrayOutputStream bytesOut;
    private ByteArrayInputStream bytesIn;
    private DataInputStream dataIn;
    private byte[] recvbuffer = null;

    private DatagramPacket recvpak;
    private DatagramPacket sendpak;

    public UdpSocket() {
        // One 20480-byte buffer is shared by both packets at first; each send replaces sendpak's
        // data, so only receiving keeps using it.
        recvbuffer = new byte[10240 * 2];
        recvpak = new DatagramPacket(recvbuffer, recvbuffer.length);
        sendpak = new DatagramPacket(recvbuffer, recvbuffer.length);
    }

    /**
     * 初始化Socket
     * 可以绑定到某个端口, 如果==-1则不绑定端口
     */
    public void init(int port) throws SocketException {
        close();
        // Any out-of-range value, such as -1, binds to a system-chosen free port instead.
        if (port >= 0 && port <= 65535) {
            socket = new DatagramSocket(port);
        } else {
            socket = new DatagramSocket();
        }
        bytesOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(bytesOut);
        // The input stream reads the receive buffer itself, so each recv refills what dataIn
        // parses without creating a new stream.
        bytesIn = new ByteArrayInputStream(recvbuffer);
        setDataIn(new DataInputStream(bytesIn));
    }

    /**
     * 连接目标，目标信息在接收到数据的时候可以不写地址信息了
     */
    public void connect(String ip, int port) throws SocketException {
        socket.connect(new InetSocketAddress(ip, port));
    }

    /**
     * 关闭Socket
     */
    public void close() {
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }

        try {
            if (bytesOut != null) {
                bytesOut.close();
            }
            if (dataOut != null) {
                dataOut.close();
            }

            if (bytesIn != null) {
                bytesIn.close();
            }

            if (getDataIn() != null) {
                getDataIn().close();
            }
        } catch (IOException e) {
            Log.v(e.getMessage());
        }
    }

    /**
     * 发送数据Socket
     */
    synchronized public void send() throws IOException {
        // Without a prior connect or address-setting send, sendpak has no destination. bytesOut is
        // reset only after a successful send, so on an exception the written bytes stay queued.
        sendpak.setData(bytesOut.toByteArray());
        socket.send(sendpak);
        bytesOut.reset();
    }

    /**
     * 发送数据
     */
    synchronized public void send(String ip, int port) throws IOException {
        sendpak.setData(bytesOut.toByteArray());
        sendpak.setSocketAddress(new InetSocketAddress(ip, port));
        socket.send(sendpak);
        bytesOut.reset();
    }

    /**
     * Sends the given array directly, leaving anything written to dataOut untouched.
     */
    synchronized public void send(byte[] buff) throws IOException {
        sendpak.setData(buff, 0, buff.length);
        socket.send(sendpak);
    }

    synchronized public void send(String ip, int port, byte[] buff) throws IOException {
        sendpak.setData(buff, 0, buff.length);
        sendpak.setSocketAddress(new InetSocketAddress(ip, port));
        socket.send(sendpak);
    }

    /**
     * 等待在函数内部，直到有数据或超时才退出
     *
     * @param timeout 等待的时间，单位ms
     * @return 如果接收到了，就返回0，否则返回接收的错误码
     */
    public int recv(int timeout) throws IOException {
        int ret = -2;
        try {
            // Rewinding both streams to the buffer start means the next reads parse the newly
            // received packet from byte 0.
            bytesIn.reset();
            getDataIn().reset();

            socket.setSoTimeout(timeout);
            // receive shrinks the packet length to the last datagram's size, so resetting the data
            // restores the full 20480-byte capacity.
            recvpak.setData(recvbuffer);
            socket.receive(recvpak);
            ret = 0;
        } catch (java.io.InterruptedIOException e) {
        }

        return ret;
    }

    /**
     * 获取上一次接收的数据包中，发送端的地址
     */
    public String getPeerAddr() {
        // Meaningful only after a recv that returned 0.
        return recvpak.getAddress().getHostAddress();
    }

    /**
     * 获取上一次接收到的数据包中，发送端的端口
     */
    public int getPeerPort() {
        return recvpak.getPort();
    }

    public byte[] getRecvBuffer() {
        return recvbuffer;
    }

    public DataInputStream getDataIn() {
        return dataIn;
    }

    public void setDataIn(DataInputStream in) {
        this.dataIn = in;
    }

}
