/*
 * Callback interface through which an OAID lookup delivers either the identifier or an
 * OAIDException.
 */
package com.open.ad.polyunion;

import com.open.ad.device.oaid.OAIDException;

/**
 * Hears the result of one OAID lookup: the identifier, or why there is none.
 */
public interface OaidCallback {
    void onOaidReceived(String oaid);

    void onOaidError(OAIDException error);
}
