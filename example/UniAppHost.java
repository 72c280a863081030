// The start: does the uni-app host's part under Robolectric. The manifest's MyApplication starts
// first; the host loads the modules of the plugin registration file (assets), gives each a page
// (an Activity) and runs a calls file, printing every callback on one line.
//   mvn -q test -Dtest=UniAppHost -Dcalls=example/calls.txt -Dwatch=example/watch.json
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.blelibrary.TestActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Radio;

/**
 * Acts as the uni-app host inside a Robolectric test. It reads the plugin registration asset,
 * creates each listed module with a blank page Activity as its SDK instance, and then runs the
 * calls file one line at a time. A line is either a control word (wait, deny, bluetooth, location,
 * open, click) or a module.method call dispatched by reflection, with callbacks that print their
 * answers. After every line the main looper is idled and the new toasts and yy logs are printed.
 * The toastsShown and logsShown counters keep anything from printing twice.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Modules keyed by their registered name, in file order; a later plugin with the same name
     * replaces the earlier one.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Plain Activity shared by every module as its context, and the Activity that starts the
     * native screen.
     */
    private Activity page;
    /**
     * Screen built by the last open line; click lines act on it.
     */
    private Activity screen;
    private int toastsShown;
    private int logsShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Radio.phone(app);
        // page must exist before loadModules runs, because loadModules hands it to each module's
        // UniSDKInstance.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        loadModules(app);
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("give the calls file: -Dcalls=FILE");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, with no output and no looper
            // idling.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(app, line);
            // Runs the tasks already due on the main looper; only wait lines move the clock
            // forward.
            shadowOf(Looper.getMainLooper()).idle();
            toastsShown = printToasts(app, toastsShown);
            printLogs();
        }
    }

    private void loadModules(Application app) throws Exception {
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Expects nativePlugins to be an array of groups, each holding a plugins array of
            // entries with name and class; a missing key gives null and fails on size.
            JSONArray groups = JSON.parseObject(text).getJSONArray("nativePlugins");
            for (int i = 0; i < groups.size(); i++) {
                JSONArray plugins = groups.getJSONObject(i).getJSONArray("plugins");
                for (int j = 0; j < plugins.size(); j++) {
                    JSONObject p = plugins.getJSONObject(j);
                    // Each class needs an accessible no-argument constructor and must be a
                    // UniModule, or the cast fails.
                    UniModule m = (UniModule) Class.forName(p.getString("class")).getDeclaredConstructor().newInstance();
                    m.mUniSDKInstance = new UniSDKInstance(page);
                    modules.put(p.getString("name"), m);
                }
            }
        }
    }

    private void step(Application app, String line) throws Exception {
        // Splits once on whitespace: for "wait 1.5", word is wait and rest is 1.5; for a bare
        // word, rest is null.
        String[] parts = line.split("\\s+", 2);
        String word = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : null;
        switch (word) {
            case "wait":
                // Takes seconds, fractions allowed: wait 1.5 passes 1500 ms, and the cast
                // truncates, so wait 0.0005 passes 0.
                Radio.pass((long) (Double.parseDouble(rest) * 1000));
                return;
            case "deny":
                // A name without a dot is taken as a platform permission, so deny BLUETOOTH_SCAN
                // becomes android.permission.BLUETOOTH_SCAN.
                shadowOf(app).denyPermissions(rest.contains(".") ? rest : "android.permission." + rest);
                return;
            case "bluetooth":
                // Anything but the exact word off turns the radio on, including an empty argument.
                Radio.bluetooth(!"off".equals(rest));
                return;
            case "location":
                Radio.location(!"off".equals(rest));
                return;
            case "open":
                // Text before the first brace is skipped, so an open line may carry a label before
                // its JSON extras.
                open(JSON.parseObject(rest.substring(rest.indexOf('{'))));
                return;
            case "click":
                click(rest);
                return;
            default:
                // Any other first word is read as module.method.
                call(word, rest);
        }
    }

    private void call(String target, String argument) throws Exception {
        // Without a dot, indexOf gives -1 and substring throws, so every call line needs the
        // module.method form.
        int dot = target.indexOf('.');
        UniModule module = modules.get(target.substring(0, dot));
        if (module == null) throw new IllegalArgumentException("no module " + target);
        String name = target.substring(dot + 1);
        // getMethods lists public methods, inherited ones included; the first one with the right
        // name and the UniJSMethod annotation is invoked, so overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getAnnotation(UniJSMethod.class) == null) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Arguments are filled by parameter type: each callback gets its own printer, a
                // JSONObject gets the line's JSON (null when there is none), a String gets the raw
                // text, and any other type receives null.
                if (types[i] == UniJSCallback.class) {
                    args[i] = printer(target);
                } else if (types[i] == JSONObject.class) {
                    args[i] = argument == null ? null : JSON.parseObject(argument);
                } else if (types[i] == String.class) {
                    args[i] = argument;
                }
            }
            method.invoke(module, args);
            return;
        }
        throw new IllegalArgumentException("no method " + target);
    }

    /** Like the uni-app host, drops the callback after its first invoke: later answers do not reach JS. */
    private static UniJSCallback printer(String target) {
        // released starts false in each printer, so every call line gets a fresh callback that may
        // answer once; invokeAndKeepAlive never sets it, so a later invoke still counts as the
        // first.
        return new UniJSCallback() {
            private boolean released;

            @Override
            public void invoke(Object data) {
                System.out.println(target + (released ? " dropped: " : " invoke: ") + data);
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(target + (released ? " dropped: " : " keepAlive: ") + data);
            }
        };
    }

    private void open(JSONObject extras) {
        // Under Robolectric, startActivity only records the Intent on page, so it is taken back
        // and the screen is built by hand.
        TestActivity.startActivity(page, extras.getString("deviceName"), extras.getString("macAddress"),
                extras.getString("path"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        // setup drives create, start and resume, so the screen is ready for click lines.
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
        screen = controller.get();
        System.out.println("screen: " + screen.getClass().getSimpleName() + " opened");
    }

    private void click(String idName) {
        if (screen == null || screen.isFinishing()) throw new IllegalStateException("no screen is open");
        // The id is looked up by resource name in the screen's package; an unknown name gives 0,
        // findViewById then returns null, and performClick throws.
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        View view = screen.findViewById(id);
        view.performClick();
        // screen keeps the finished Activity, so later clicks fail the isFinishing check until
        // another open.
        if (screen.isFinishing()) System.out.println("screen: " + screen.getClass().getSimpleName() + " closed");
    }

    /** Prints the lines that the app logged under the tag "yy" (DfuUtil, TestActivity) since the last step. */
    private void printLogs() {
        // ShadowLog keeps every item of the run, so logsShown marks how many have been printed
        // already.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("yy");
        for (; logsShown < logs.size(); logsShown++) System.out.println("log yy: " + logs.get(logsShown).msg);
    }

    /**
     * Prints the toasts shown after the first `from` (ToastUtils' custom view or a plain text) and
     * returns how many have been shown.
     */
    static int printToasts(Application app, int from) {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; from < toasts.size(); from++) {
            Toast t = toasts.get(from);
            View v = t.getView();
            // A toast with a custom view is read from its android.R.id.message TextView; otherwise
            // the text comes from the shadow's private text field.
            View message = v == null ? null : v.findViewById(android.R.id.message);
            String text = message instanceof TextView ? String.valueOf(((TextView) message).getText())
                    : String.valueOf((Object) ReflectionHelpers.getField(shadowOf(t), "text"));
            System.out.println("toast: " + text);
        }
        return from;
    }
}
