/*
 * Default server address and port, plus fixed message codes; each line code is a three-character
 * prefix followed by the single character of value 2.
 */
package com.bf.cabcontrol.constants;

public class NetworkConstants {

    public static final String DEFAULT_SERVER_IP = "203.0.113.46";
    public static final int DEFAULT_SERVER_PORT = 6000;

    public static final String MAIN_MESSAGE_CODE = "Om02";

    public static final String LINE_ONE_MESSAGE_CODE = "Ol1" + (char) 2;
    public static final String LINE_TWO_MESSAGE_CODE = "Ol2" + (char) 2;
    public static final String LINE_THREE_MESSAGE_CODE = "Ol3" + (char) 2;
    public static final String LINE_ALL_MESSAGE_CODE = "Ol7" + (char) 2;
}
