/*
 * Checks the host's wiring under Robolectric. The Application built from the manifest must be
 * MyApplication. Every plugin in the dcloud_uniplugins.json asset must name a loadable UniModule
 * subclass whose simple name equals the plugin's name, and the names must come in a fixed order.
 */
package com.zennelin.yuanqibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's part: the manifest starts MyApplication, the registration file names the modules. */
@RunWith(RobolectricTestRunner.class)
public class PluginRegistrationTest {

    @Test
    public void manifestStartsMyApplicationAndRegistersEveryModule() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        List<String> names = new ArrayList<>();
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            // Only the first nativePlugins entry is read, so a plugin listed under a second entry
            // would go unchecked. A missing key makes a getter return null, and the next call
            // throws and fails the test.
            JSONArray plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins");
            for (int i = 0; i < plugins.size(); i++) {
                JSONObject p = plugins.getJSONObject(i);
                // An unknown class name throws ClassNotFoundException, which fails the test before
                // any assertion is reached.
                Class<?> c = Class.forName(p.getString("class"));
                assertTrue(p.getString("class"), UniModule.class.isAssignableFrom(c));
                assertEquals(p.getString("name"), c.getSimpleName());
                names.add(p.getString("name"));
            }
        }
        // Order counts, so adding, dropping, renaming or reordering a module in the file breaks
        // this comparison.
        assertEquals(Arrays.asList("CRPBleModule", "EcgModule", "FindDeviceModule", "ReminderModule", "TestModule"), names);
    }
}
