/*
 * JSON shape of the refresh reply; a non-empty ipAddrs wins over ip.
 */
package com.calrelix.pushmodule;

import java.util.List;

public class ModelIp {
    public boolean valid;
    public String ip;
    public String port;
    public List<String> ipAddrs;
}
