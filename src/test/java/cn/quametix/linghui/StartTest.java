package cn.quametix.linghui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    @Test
    public void registersThePluginsAndAnswersTheBridge() throws Exception {
        for (String name : new String[] {"LuociAppearance", "LuociSession", "LuociLibrary", "LuociMedia", "LuociBinary",
                "LuociFileTransfer", "LuociUpload", "LuociNotifications", "LuociTavern", "LuociDiagnostics"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
        JSONObject reply = host.call("LuociAppearance", "getTheme", new JSONObject());
        assertEquals("ivory", reply.getJSONObject("data").getString("theme"));
    }
}
