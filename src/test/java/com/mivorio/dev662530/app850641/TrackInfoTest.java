package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The stream status page: how it is read, and what a failed look-up tells its listener. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void statusLineIsReadFromItsPageAndATitleKeepsItsCommas() {
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getStreamTitle());
        assertEquals("", ShoutcastInfo.parse("3,0,4,5,6,64").getStreamTitle());
        assertNull(ShoutcastInfo.parse("<html>Not found</html>"));
        assertNull(ShoutcastInfo.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void aFailedLookUpReportsTheUrlAndCodeBeforeItsEmptyResult() throws Exception {
        ServerSocket server = ScreenTestSupport.serveOnce("<html>ICY 404 Resource Not Found</html>");
        String badPage = ScreenTestSupport.address(server) + "/stream";
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String noServer = ScreenTestSupport.address(closed) + "/";
        closed.close();

        List<String> calls = new ArrayList<>();
        FileChooserListener listener = new FileChooserListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add("result " + info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        };
        new ArtworkLoadTask(listener).execute(badPage);
        ScreenTestSupport.waitUntil(() -> !calls.isEmpty());
        server.close();
        assertEquals(badPage + " -3", calls.get(0));
        assertEquals("result null", calls.get(1));

        calls.clear();
        new ArtworkLoadTask(listener).execute(noServer);
        ScreenTestSupport.waitUntil(() -> !calls.isEmpty());
        assertEquals(noServer + " -1", calls.get(0));
        assertEquals("result null", calls.get(1));
    }
}
