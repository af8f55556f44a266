/*
 * Keys for intent extras that carry a server address and a port.
 */
package com.bf.cabcontrol.constants;

public class IntentKeys {

    public static final String IP_ADDRESS_EXTRA = "ip_address_extra";
    public static final String PORT_EXTRA = "port_extra";
}
