/*
 * Tags used when adding fragments and later finding them again, so a lookup must use the same
 * string that the add used.
 */
package com.bf.cabcontrol.constants;

public class FragmentConstants {

    public static final String LOGIN_FRAGMENT_TAG = "com.bf.cabcontrol.ui.fragments.LoginFragment";
    public static final String CONTROL_FRAGMENT_TAG = "com.bf.cabcontrol.ui.fragments.ControlFragment";
    public static final String SOCKET_FRAGMENT_TAG = "com.bf.cabcontrol.net.SocketFragment";
}
