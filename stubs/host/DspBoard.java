package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the line-array DSP board, the device at the far end of the app's Bluetooth serial
 * link. The board is hardware and is not rebuilt: this keeps one value per register, steps it on
 * FF and FE within that register's list, sets it on a hex action and answers every command with
 * the reply line that the app reads (../shared/dsp-board.md). Under Robolectric it sits on the far
 * end of each RFCOMM socket that the app connects to the board's address.
 */
public class DspBoard {

    /** The board that the host has paired; it answers the app's connects. */
    public static DspBoard paired;

    static final String[] FREQUENCIES = {" 15", " 20", " 30", " 40", " 50", " 65", " 80", "100", "120"};
    static final String[] Q_VALUES = {"0.5", "0.7", "1.0", "1.5", "2.2", "2.9"};
    static final String[] GAINS = {"1.0", "2.0", "3.0", "4.0", "5.0", "6.0"};
    static final String[] MODES = {" Off  ", "Rumb On", "Peak On", "Rumb_Peak", "SB   On"};
    static final String[] EQ_LEVELS = {"-10", " -8", " -6", " -4", " -2", "  0", " +2", " +4", " +6", " +8", "+10"};
    static final String[] STEPS = {"-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4"};
    static final String[] INPUTS = {"Analog", "WiFi", "PC", "Test"};
    static final String SLOTS = "0123456789ABCDEFGHIJKLMN";
    static final int LOWEST_VOLUME = 40, HIGHEST_VOLUME = 160, OTHER_STEPS = 16;

    final String address;
    private final Map<String, Integer> values = new HashMap<>();
    private OutputStream replies;

    public DspBoard(String address) {
        this.address = address;
    }

    /** Robolectric's device, giving a new socket to itself for each RFCOMM connection, as a device does. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        /**
         * The uuid is ignored here, where Android looks up the board's service record by it when
         * the socket connects.
         */
        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Link) Shadow.extract(socket)).address = device.getAddress();
            return socket;
        }
    }

    /** Robolectric's socket, with the board on its far end when it connects to the board's address. */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        @RealObject private BluetoothSocket socket;
        private String address;

        @Override
        @Implementation
        protected void connect() throws IOException {
            DspBoard board = paired;
            // Any address but the paired board's fails at once, where a connect to an absent
            // device on Android fails only after a wait.
            if (board == null || !board.address.equals(address)) throw new IOException("no device at " + address);
            super.connect();
            Thread serving = new Thread(() -> board.serve(socket, getOutputStreamSink(), getInputStreamFeeder()), "dsp-board");
            serving.setDaemon(true);
            serving.start();
        }
    }

    /** A board that restarts says so with "$" and comes back with its first values. */
    public synchronized void restart() throws IOException {
        values.clear();
        send("$");
    }

    private void serve(BluetoothSocket socket, InputStream commands, OutputStream out) {
        synchronized (this) {
            replies = out;
        }
        StringBuilder command = new StringBuilder();
        try {
            // A pipe's reader fails once the thread that last wrote to it has ended, so the
            // commands are taken only when they are there.
            while (socket.isConnected()) {
                if (commands.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                command.append((char) commands.read());
                int length = "ZISA".indexOf(command.charAt(0)) >= 0 ? 3
                        : "CXFBKPREQ".indexOf(command.charAt(0)) >= 0 ? 5 : 1;
                if (command.length() < length) continue;
                if (length > 1) answer(command.toString());
                command.setLength(0);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the app closed its end
        }
    }

    private synchronized void answer(String command) throws IOException {
        char letter = command.charAt(0);
        String action = command.substring(command.length() - 2);
        switch (letter) {
            case 'S':
                send("S00");
                return;
            case 'A':
                send(command + " selected");
                return;
            case 'Z':
                int volume = step("Z", action, HIGHEST_VOLUME + 1 - LOWEST_VOLUME, LOWEST_VOLUME);
                send("Z" + String.format(java.util.Locale.ROOT, "%.1f", (volume - HIGHEST_VOLUME) / 2.0));
                return;
            case 'I':
                int input = step("I", action, INPUTS.length, 0);
                send("I00" + input + " " + INPUTS[input]);
                return;
        }
        int register = Integer.parseInt(command.substring(1, 3), 16);
        String[] list = list(letter, register);
        int value = step(command.substring(0, 3), action, list == null ? OTHER_STEPS : list.length, 0);
        String symbol = letter == 'Q' ? SLOTS.substring(register, register + 1)
                : Integer.toHexString(register & 15).toUpperCase();
        send(letter + symbol + (list == null ? String.valueOf(value) : list[value]));
    }

    /** FF steps up and FE down within count values from lowest, FD keeps, hex digits set. */
    private int step(String key, String action, int count, int lowest) {
        int value = values.getOrDefault(key, lowest + defaultIndex(key));
        int highest = lowest + count - 1;
        switch (action.toUpperCase()) {
            case "FF": value = Math.min(value + 1, highest); break;
            case "FE": value = Math.max(value - 1, lowest); break;
            case "FD": break;
            default: value = Math.max(lowest, Math.min(Integer.parseInt(action, 16), highest));
        }
        values.put(key, value);
        return value;
    }

    private static int defaultIndex(String key) {
        switch (key) {
            case "K00": case "K02": return 4;
            case "K01": return 1;
            case "Z": return 60;
        }
        char letter = key.charAt(0);
        return letter == 'E' ? 5 : letter == 'P' || letter == 'R' ? 4 : 0;
    }

    private static String[] list(char letter, int register) {
        switch (letter) {
            case 'K':
                switch (register) {
                    case 0: case 2: return FREQUENCIES;
                    case 1: return Q_VALUES;
                    case 3: return GAINS;
                    case 4: return MODES;
                }
                return null;
            case 'E': return EQ_LEVELS;
            case 'P': case 'R': return STEPS;
        }
        return null;
    }

    private void send(String line) throws IOException {
        replies.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        replies.flush();
    }
}
