/*
 * Builds and broadcasts a Wake-on-LAN magic packet for a MAC address given as 12 hex digits.
 * createMagicPacket turns the string into six bytes by inserting colons and parsing each part. It
 * then lays out six 0xFF bytes followed by sixteen copies of the address. sendMagicPacket sends
 * the result as one UDP datagram to the IPv4 limited broadcast address on port 9. That address is
 * built on first use and cached in a static field.
 */
package com.sonyericsson.dlna.common;

import android.os.SystemProperties;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * This class is used for sending Wake-on-LAN magic packet.
 */
public class MagicPacket {
    private static final int MAGIC_PACKET_MAC_ADDR_COUNT = 16;

    private static final int PORT_NUM = 9;

    private static final int SIZE_OF_MAC_ADDR_IN_BYTE = 6;

    /**
     * Filled lazily by getInetAddress and reused after that; it is reset to null if building the
     * address fails, so the next call tries again.
     */
    private static InetAddress mBroadcastAddr = null;

    private static final String TAG = "SemcDlna: MagicPacket: ";

    /** System property naming the address to send to instead of the IPv4 broadcast address. */
    public static final String TARGET_ADDRESS_PROPERTY = "dlna.wol.address";

    /**
     * Built during class initialization through valueOf, which gives the six 0xFF bytes that open
     * every packet.
     */
    private static final byte[] MAC_ADDR_FF = valueOf("FF:FF:FF:FF:FF:FF");

    /**
     * Returns the broadcast address of IPv4.
     *
     * @return InetAddress
     */
    private static InetAddress getInetAddress() {

        // A setting may point the packet at another address (runs and tests use this machine).
        String target = SystemProperties.get(TARGET_ADDRESS_PROPERTY, "");
        if (target.length() > 0) {
            try {
                return InetAddress.getByName(target);
            } catch (UnknownHostException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (mBroadcastAddr != null) {
            return mBroadcastAddr;
        }

        ByteBuffer bb = ByteBuffer.allocate(4);

        for (int ii = 0; ii < 4; ii++) {
            bb.put((byte) 0xFF);
        }

        try {
            mBroadcastAddr = InetAddress.getByAddress(bb.array());
        } catch (UnknownHostException e) {
            Log.e(TAG, e.getMessage());
            mBroadcastAddr = null;
        }

        return mBroadcastAddr;
    }

    /**
     * Converts string type MAC address to an array of byte type.
     *
     * @param strMacAddr String type of MAC address
     * @throws IllegalArgumentException
     */
    private static byte[] valueOf(final String strMacAddr) {
        try {
            ByteBuffer bb = ByteBuffer.allocate(SIZE_OF_MAC_ADDR_IN_BYTE);
            // Parts past the sixth are ignored; fewer than six parts, or a part that is not hex,
            // throws inside the try and is rethrown as IllegalArgumentException.
            String[] s = strMacAddr.split(":"); // MAC address part

            for (int ii = 0; ii < SIZE_OF_MAC_ADDR_IN_BYTE; ii++) {
                // Integer.valueOf with radix 16 parses each part, and & 0xFF keeps the low byte,
                // so "CC" becomes 204 and is stored as the byte (byte) 0xCC.
                bb.put((byte) (Integer.valueOf(s[ii], 16) & 0xFF));
            }

            return bb.array();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid mac address: " + strMacAddr);
        }
    }

    /**
     * Formats the MAC address like "XX:XX:XX:XX:XX:XX".
     *
     * @param strMacAddr string type of MAC address
     */
    private static String formatMacAddr(final String strMacAddr) {
        // Expects 12 hex digits with no separators: each insert counts the colons already added,
        // so "00AA11BB22CC" becomes "00:AA:11:BB:22:CC"; a string shorter than 14 characters makes
        // insert throw StringIndexOutOfBoundsException.
        StringBuffer macStrBuff = new StringBuffer(strMacAddr);
        // format macAddr to match (00:AA:11:BB:22:CC)
        macStrBuff.insert(2, ":");
        macStrBuff.insert(5, ":");
        macStrBuff.insert(8, ":");
        macStrBuff.insert(11, ":");
        macStrBuff.insert(14, ":");
        return new String(macStrBuff);
    }

    /**
     * Creates magic packet.
     *
     * @param strMacAddr String type of MAC address
     * @return byte array
     */
    private static byte[] createMagicPacket(final String strMacAddr) {
        // 6 bytes of 0xFF followed by 16 repetitions of the MAC address
        ByteBuffer bb = ByteBuffer.allocate(102);

        // The layout fills the buffer exactly: 6 bytes of 0xFF plus 16 × 6 address bytes equals
        // 102.
        bb.put(MAC_ADDR_FF);

        // The address is formatted and parsed here, so a malformed string fails before any socket
        // is opened.
        String strFormattedMacAddr = formatMacAddr(strMacAddr);
        byte[] macAddrBytes = valueOf(strFormattedMacAddr);

        for (int ii = 0; ii < MAGIC_PACKET_MAC_ADDR_COUNT; ii++) {
            bb.put(macAddrBytes);
        }

        byte[] result = bb.array();

        return result;
    }

    /**
     * Sends magic packet.
     *
     * @param strMacAddr String type of MAC address
     * @throws SocketException
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public static void sendMagicPacket(final String strMacAddr) throws SocketException,
            IOException, IllegalArgumentException {

        byte[] magicPacket = createMagicPacket(strMacAddr);

        // setBroadcast(true) is required before a datagram may be sent to the broadcast address.
        DatagramSocket sock = new DatagramSocket();
        try {
            sock.setBroadcast(true);

            DatagramPacket pkt = new DatagramPacket(magicPacket, magicPacket.length, getInetAddress(), PORT_NUM);
            sock.send(pkt);
        } finally {
            sock.close();
        }

    }

}
