/*
 * Builds and parses the APDUs of the ticket exchange: a fixed SELECT by AID, a request carrying a
 * 36-character ticket, and responses ending in status 90 00. select and exchange build commands
 * that isSelect and requestTicket accept, and selected and ticketResponse build responses that
 * selectedResponse and responseTicket accept, byte for byte.
 */
package com.milarel.android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class GhostNfcProtocol {
    public static final String AID = "F047484F53544E4643";
    public static final long MAX_WINDOW_MS = 120_000L;
    /**
     * Lowercase version-4 UUID form of exactly 36 ASCII characters, which fixes the request and
     * response lengths below.
     */
    private static final Pattern TICKET_PATTERN = Pattern.compile(
            "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"
    );
    public static final byte[] OK = new byte[]{(byte) 0x90, 0};

    private GhostNfcProtocol() {}

    public static boolean ticket(String ticket) {
        return ticket != null && TICKET_PATTERN.matcher(ticket).matches();
    }

    public static byte[] select() {
        // 18 hex digits give a 9-byte AID, so the command is 6 + 9 = 15 bytes: 00 A4 04 00, Lc 9,
        // the AID, then a trailing 00 left by array zeroing.
        final int length = AID.length() / 2;
        final byte[] aid = new byte[length];
        for (int index = 0; index < aid.length; index++) {
            final int offset = index * 2;
            aid[index] = (byte) Integer.parseInt(AID.substring(offset, offset + 2), 16);
        }
        final byte[] command = new byte[6 + aid.length];
        command[0] = 0;
        command[1] = (byte) 0xA4;
        command[2] = 4;
        command[3] = 0;
        command[4] = (byte) aid.length;
        System.arraycopy(aid, 0, command, 5, aid.length);
        return command;
    }

    public static boolean isSelect(byte[] command) {
        // Exact comparison, so a command with a different AID or a missing trailing byte is not a
        // SELECT.
        return Arrays.equals(select(), command);
    }

    public static byte[] selected() {
        return withStatusOk("GHOSTNFC1");
    }

    public static boolean selectedResponse(byte[] response) {
        return Arrays.equals(selected(), response);
    }

    private static byte[] withStatusOk(String value) {
        final byte[] payload = value.getBytes(StandardCharsets.US_ASCII);
        // copyOf pads with two zero bytes and only the first is set, so the status ends as 90 00.
        final byte[] response = Arrays.copyOf(payload, payload.length + 2);
        response[response.length - 2] = (byte) 0x90;
        return response;
    }

    public static byte[] exchange(String ticket) {
        if (!ticket(ticket)) throw new IllegalArgumentException("NFC_INVALID");
        final byte[] payload = ticket.getBytes(StandardCharsets.US_ASCII);
        final byte[] command = new byte[5 + payload.length];
        command[0] = (byte) 0x80;
        command[1] = 0x10;
        command[2] = 0x01;
        command[3] = 0;
        command[4] = (byte) payload.length;
        System.arraycopy(payload, 0, command, 5, payload.length);
        return command;
    }

    /**
     * Accepts only the layout exchange builds: 5 header bytes plus 36 ticket bytes gives 41; a
     * trailing Le byte or uppercase hex makes it return null.
     */
    public static String requestTicket(byte[] command) {
        if (command == null || command.length != 41 || command[0] != (byte) 0x80 || command[1] != 0x10 ||
                command[2] != 0x01 || command[3] != 0 || command[4] != 36) return null;
        final String ticket = new String(command, 5, 36, StandardCharsets.US_ASCII);
        return ticket(ticket) ? ticket : null;
    }

    public static byte[] ticketResponse(String ticket) {
        if (!ticket(ticket)) throw new IllegalArgumentException("NFC_INVALID");
        return withStatusOk(ticket);
    }

    public static String responseTicket(byte[] response) {
        // 36 ticket bytes plus 90 00 gives exactly 38 bytes.
        if (response == null || response.length != 38 || response[36] != (byte) 0x90 || response[37] != 0) return null;
        final String ticket = new String(response, 0, 36, StandardCharsets.US_ASCII);
        return ticket(ticket) ? ticket : null;
    }
}
