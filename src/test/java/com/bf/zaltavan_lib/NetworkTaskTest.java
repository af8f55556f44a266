package com.bf.zaltavan_lib;

import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dongle's data as the read loop hands it on, parsed off the main thread so that a parser
 * that never returns fails the test instead of stopping the run.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

    @Test
    public void aLoneFirstGarbageCharacterDoesNotStallTheParser() throws Exception {
        SocketManager.NetworkTask task = SocketManager.getInstance().new NetworkTask("127.0.0.1", 0);
        Thread parse = new Thread(() -> task.onProgressUpdate("\u00C3A".getBytes(StandardCharsets.UTF_8)));
        parse.setDaemon(true);
        parse.start();
        parse.join(5000);
        assertFalse("the parser still runs", parse.isAlive());
    }
}
