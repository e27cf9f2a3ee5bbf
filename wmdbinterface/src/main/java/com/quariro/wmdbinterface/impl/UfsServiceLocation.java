/*
 * Value object that pairs the search endpoint, a host and a port, with the get endpoint of one
 * service; UfsServiceBean keeps these in a set and builds its clients from them. Equality and hash
 * code cover all four fields and allow nulls, so two locations with the same endpoints collapse
 * into one set entry.
 */
package com.quariro.wmdbinterface.impl;

public class UfsServiceLocation {
    private static final long serialVersionUID = 1L;
    /**
     * The ports are boxed and may be null; equals and hashCode handle null, but UfsServiceBean's
     * client factories unbox them and would fail.
     */
    private String hostnameForSearch;
    private Integer portForSearch;
    private String hostnameForGet;
    private Integer portForGet;

    public UfsServiceLocation(String hostnameForSearch, Integer portForSearch, String hostnameForGet,
            Integer portForGet) {
        this.hostnameForSearch = hostnameForSearch;
        this.portForSearch = portForSearch;

        this.hostnameForGet = hostnameForGet;
        this.portForGet = portForGet;
    }

    public String getHostnameForSearch() {
        return hostnameForSearch;
    }

    /**
     * Changing any field of an instance already held in a HashSet changes its hash code, and the
     * set can then no longer find it, so remove it before changing it.
     */
    public void setHostnameForSearch(String hostnameForSearch) {
        this.hostnameForSearch = hostnameForSearch;
    }

    public Integer getPortForSearch() {
        return portForSearch;
    }

    public void setPortForSearch(Integer portForSearch) {
        this.portForSearch = portForSearch;
    }

    public String getHostnameForGet() {
        return hostnameForGet;
    }

    public void setHostnameForGet(String hostnameForGet) {
        this.hostnameForGet = hostnameForGet;
    }

    public Integer getPortForGet() {
        return portForGet;
    }

    public void setPortForGet(Integer portForGet) {
        this.portForGet = portForGet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a base instance, even
        // when all fields match.
        if (o == null || getClass() != o.getClass()) return false;

        UfsServiceLocation that = (UfsServiceLocation) o;

        if (hostnameForGet != null ? !hostnameForGet.equals(that.hostnameForGet) : that.hostnameForGet != null)
            return false;
        if (hostnameForSearch != null ? !hostnameForSearch.equals(that.hostnameForSearch) : that.hostnameForSearch != null) return false;
        if (portForGet != null ? !portForGet.equals(that.portForGet) : that.portForGet != null) return false;
        if (portForSearch != null ? !portForSearch.equals(that.portForSearch) : that.portForSearch != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with factor 31, so equal locations always get
        // equal hash codes; a location whose fields are all null hashes to 0.
        int result = 0;
        result = 31 * result + (hostnameForSearch != null ? hostnameForSearch.hashCode() : 0);
        result = 31 * result + (portForSearch != null ? portForSearch.hashCode() : 0);
        result = 31 * result + (hostnameForGet != null ? hostnameForGet.hashCode() : 0);
        result = 31 * result + (portForGet != null ? portForGet.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // This text appears in UfsServiceBean's debug log of each search.
        return "UfsServiceLocation{" +
                " hostnameForSearch='" + hostnameForSearch + '\'' +
                ", portForSearch=" + portForSearch +
                ", hostnameForGet='" + hostnameForGet + '\'' +
                ", portForGet=" + portForGet +
                '}';
    }
}
