package com.quariro.wmdbinterface.impl;

import com.quariro.stubs.WmdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** A WmdServer (the stand-in in stubs/) over a temporary folder of TH01 maps, for one test. */
public class WmdRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private WmdServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        // Port 0; port() reads back the port the server got.
        server = new WmdServer(0, folder.getRoot());
    }

    @Override
    protected void after() {
        try {
            // Closed before the folder is deleted, so it stops serving those files first.
            server.close();
        } catch (IOException e) {
            // after() cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
        folder.delete();
    }

    /** Writes a TH01 map of that date at LOT/WAFER/NAME. */
    public byte[] map(String location, String date) throws IOException {
        File file = new File(folder.getRoot(), location);
        file.getParentFile().mkdirs();
        // The returned bytes are exactly what the file holds, for tests to compare with stored
        // maps.
        byte[] map = ("TH01\nLOCATION " + location + "\nDATE " + date + "\n").getBytes(StandardCharsets.US_ASCII);
        Files.write(file.toPath(), map);
        return map;
    }

    public int port() {
        return server.getPort();
    }

    /** This server for search and get, as UfsServiceBean's properties string takes it. */
    public String location() {
        return "localhost:" + port() + ",localhost:" + port();
    }
}
