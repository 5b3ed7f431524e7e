package com.zenvetec.ratan;

public class NativeHelper {

    /**
     * Base address of the payment site, ending in "/".
     * No real site is reachable here: it points at this machine.
     */
    public String getBaseUrl() {
        return "http://localhost:8080/";
    }
}
