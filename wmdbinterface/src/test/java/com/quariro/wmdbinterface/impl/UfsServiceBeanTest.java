/*
 * Tests how UfsServiceBean reads its location string, how it merges maps from several servers, and
 * that it fails when no server holds a map. It also checks that CachedUfsServiceBean keeps a map
 * after the first download. Each rule runs its own server, so the two servers can hold different
 * maps.
 */
package com.quariro.wmdbinterface.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import net.sf.ehcache.CacheManager;

import org.junit.Rule;
import org.junit.Test;

public class UfsServiceBeanTest {
    @Rule
    public WmdRule first = new WmdRule();
    @Rule
    public WmdRule second = new WmdRule();

    @Test
    public void findByLotnameAndWaferidCollectsTheMapsOfEveryServer() throws Exception {
        byte[] a = first.map("LOT/1/a.th01", "20260101000000");
        byte[] b = second.map("LOT/1/b.th01", "20260102000000");
        // Wafer 2's map must stay out of wafer 1's result.
        second.map("LOT/2/c.th01", "20260103000000");

        // Definitions are joined with ';', each written as searchhost:port,gethost:port, so this
        // bean returns the maps of both servers keyed by location.
        Map<String, byte[]> maps = new UfsServiceBean(first.location() + ";" + second.location()).findByLotnameAndWaferid("LOT", 1);

        assertEquals(2, maps.size());
        assertArrayEquals(a, maps.get("LOT/1/a.th01"));
        assertArrayEquals(b, maps.get("LOT/1/b.th01"));
    }

    @Test
    public void addUfsServiceLocationConfiguresAServer() throws Exception {
        byte[] a = first.map("LOT/1/a.th01", "20260101000000");
        UfsServiceBean service = new UfsServiceBean();
        service.addUfsServiceLocation(new UfsServiceLocation("localhost", first.port(), "localhost", first.port()));

        assertArrayEquals(a, service.findByLotnameAndWaferid("LOT", 1).get("LOT/1/a.th01"));
        UfsServiceBean fromProperties = new UfsServiceBean(second.location());
        // The second server holds no map, so finding a shows that the added location is searched
        // alongside the one from the string.
        fromProperties.addUfsServiceLocation(new UfsServiceLocation("localhost", first.port(), "localhost", first.port()));
        assertArrayEquals(a, fromProperties.findByLotnameAndWaferid("LOT", 1).get("LOT/1/a.th01"));
    }

    @Test(expected = NoMapFoundException.class)
    public void findByLotnameAndWaferidWithoutMapsFails() throws Exception {
        first.map("LOT/1/a.th01", "20260101000000");
        // Neither server has a map for wafer 2.
        new UfsServiceBean(first.location() + ";" + second.location()).findByLotnameAndWaferid("LOT", 2);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDefinitionNeedsTwoHosts() {
        // The second definition has one host where two are needed.
        new UfsServiceBean(first.location() + ";localhost:1");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aHostNeedsAPort() {
        // The get host lacks its port.
        new UfsServiceBean("localhost:1,localhost");
    }

    @Test
    public void cachedUfsServiceBeanKeepsTheFirstDownload() throws Exception {
        byte[] cached = first.map("CACHED/1/a.th01", "20260101000000");
        UfsService service = new CachedUfsServiceBean(first.location(), CacheManager.create());
        service.findByLotnameAndWaferid("CACHED", 1);
        // Overwrites the file with a newer map, yet the cached bean must still return the first
        // bytes.
        first.map("CACHED/1/a.th01", "20260202000000");

        assertArrayEquals(cached, service.findByLotnameAndWaferid("CACHED", 1).get("CACHED/1/a.th01"));
    }
}
