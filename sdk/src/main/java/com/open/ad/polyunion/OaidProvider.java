/*
 * Interface for a per-manufacturer OAID source, with a support check and a callback-based fetch.
 */
package com.open.ad.polyunion;

/**
 * One maker's way to read the OAID. fetchOaid answers the callback once.
 */
public interface OaidProvider {
    boolean isSupported();

    void fetchOaid(OaidCallback callback);
}
