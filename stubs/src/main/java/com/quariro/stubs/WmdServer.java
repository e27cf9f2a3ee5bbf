/*
 * A stand-in for the WMD wafer map server, not the real one: serves the map files under a root folder
 * over the WMD socket protocol, as far as WmcSearch and WmcGet (lib) use it.
 * Run: java -cp stubs/target/classes com.quariro.stubs.WmdServer PORT ROOT
 */
package com.quariro.stubs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WmdServer implements Closeable {
    // Own copies of AbstractWmc's protocol numbers: lib's tests use this class.
    private static final int T_REPLY = 2;
    private static final int C_EOT = 1;
    private static final int C_DATA = 3;
    private static final int CMD_GET_FILE = 101;
    private static final int CMD_SELECT_MAPS_BY_CMDLINE = 201;
    private static final Pattern SELECT = Pattern.compile("-lotb '([^']*)' -wf '([^']*)'");

    private final ServerSocket serverSocket;
    private final File root;

    public WmdServer(int port, File root) throws IOException {
        this.root = root;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                acceptAll();
            }
        }, "wmd-server").start();
    }

    public static void main(String[] args) throws IOException {
        new WmdServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptAll() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Answers each request of the connection, every answer ending with C_EOT, until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte[] text = new byte[in.readInt()];
                in.readByte(); // type
                in.readByte(); // content
                int command = in.readShort();
                in.readFully(text);
                String argument = new String(text, StandardCharsets.US_ASCII);
                if (command == CMD_SELECT_MAPS_BY_CMDLINE) {
                    selectMaps(out, command, argument);
                } else if (command == CMD_GET_FILE) {
                    send(out, C_DATA, command, Files.readAllBytes(new File(root, argument.trim()).toPath()));
                }
                send(out, C_EOT, command, new byte[0]);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection, or asked for a file that isn't there
        }
    }

    private void selectMaps(DataOutputStream out, int command, String argument) throws IOException {
        Matcher matcher = SELECT.matcher(argument);
        String[] files = matcher.find() ? new File(root, matcher.group(1) + "/" + matcher.group(2)).list() : null;
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (String file : files) {
            String location = matcher.group(1) + "/" + matcher.group(2) + "/" + file;
            send(out, C_DATA, command, location.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void send(DataOutputStream out, int content, int command, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.writeByte(T_REPLY);
        out.writeByte(content);
        out.writeShort(command);
        out.write(data);
    }
}
