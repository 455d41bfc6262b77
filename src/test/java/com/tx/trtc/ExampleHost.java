/*
 * Plays the Weex host for plug-in tests under Robolectric: start reads the plug-in name-to-class
 * table and creates one Activity and one WXSDKInstance, shared by every module and component made
 * later. call and callRef find a @JSMethod by name and argument count, convert each argument to
 * its parameter type, invoke it and then idle, so main-thread work and activities the plug-in
 * starts have run before the caller checks results. Callbacks and component events are recorded by
 * name and read back with all and last.
 */
package com.tx.trtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host: does the Weex host's part under Robolectric. It reads the registration file
 * (package.json), builds an Activity and a WXSDKInstance, makes modules and components, calls their
 * methods with converted arguments, and prints what reaches the script side. Run a page with
 * `mvn -q test -Dtest=ExampleHost -Dpage=example/page.json`; tests drive it directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public Activity activity;
    public WXSDKInstance instance;
    /**
     * Class names of the activities idle has started, in start order.
     */
    public final List<String> started = Collections.synchronizedList(new ArrayList<>());
    /**
     * Payloads per callback or event name, in arrival order; the map and its lists are
     * synchronized, so recording from any thread is allowed.
     */
    private final Map<String, List<JSONObject>> received = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> classes = new HashMap<>();
    /**
     * One instance per module name, created on first use; insertion order is the order in which
     * permissions and overlay hand results on.
     */
    private final Map<String, WXModule> modules = new LinkedHashMap<>();
    private final Map<String, WXComponent> components = new LinkedHashMap<>();

    public static ExampleHost start() throws Exception {
        ExampleHost host = new ExampleHost();
        // setup() takes the Activity through create, start and resume, so modules can request
        // permissions and start activities from it.
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.instance = new WXSDKInstance(host.activity);
        // The path is relative to the working directory, so runs must start where package.json
        // lives.
        JSONArray plugins = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            host.classes.put(plugins.getJSONObject(i).getString("name"), plugins.getJSONObject(i).getString("class"));
        }
        // Component events are recorded as "<ref> <type>", e.g. "v1 statechange"; the listener is
        // static, so the host started last receives them.
        WXComponent.sEventListener = (ref, type, params) -> host.record(ref + " " + type, params);
        return host;
    }

    /** Parses a JSON object keeping its keys' order, in which props are applied. */
    public static JSONObject json(String text) {
        return JSON.parseObject(text, Feature.OrderedField);
    }

    private void record(String name, Object data) {
        // Other data goes through JSON.toJSON and is cast to an object, so callbacks are expected
        // to pass a map or bean, not a list or plain value.
        JSONObject json = data instanceof JSONObject ? (JSONObject) data : (JSONObject) JSON.toJSON(data);
        received.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>())).add(json);
        System.out.println(name + " " + JSON.toJSONString(data));
    }

    public List<JSONObject> all(String name) {
        List<JSONObject> list = received.get(name);
        // Returns a copy, so later callbacks do not change a list a test is iterating; an unknown
        // name gives an empty list.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public JSONObject last(String name) {
        List<JSONObject> list = all(name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public WXModule module(String name) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            // The name must be registered in package.json and the class needs a public no-argument
            // constructor; the instance is bound to this host's WXSDKInstance.
            module = (WXModule) Class.forName(classes.get(name)).getConstructor().newInstance();
            module.mWXSDKInstance = instance;
            modules.put(name, module);
        }
        return module;
    }

    public Object call(String moduleName, String method, Object... args) throws Exception {
        return invoke(module(moduleName), method, args);
    }

    public WXComponent component(String name, String ref, JSONObject props) throws Exception {
        // Built with no parent container and a BasicComponentData holding the ref and name.
        WXComponent component = (WXComponent) Class.forName(classes.get(name))
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData(ref, name));
        components.put(ref, component);
        component.createView();
        // Props apply in the JSON object's key order, which is why json() keeps order; each prop
        // goes to every public method annotated with its name, converted to that method's first
        // parameter type.
        for (String key : props.keySet()) {
            for (Method m : component.getClass().getMethods()) {
                WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
                if (prop != null && prop.name().equals(key)) {
                    m.invoke(component, convert(props.get(key), m.getParameterTypes()[0]));
                }
            }
        }
        // Every component listens to statechange, whose events are recorded as "<ref>
        // statechange".
        component.addEvent("statechange");
        idle();
        return component;
    }

    public Object callRef(String ref, String method, Object... args) throws Exception {
        return invoke(components.get(ref), method, args);
    }

    private Object invoke(Object target, String name, Object[] args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            // The first public @JSMethod with that name and argument count is used; methods of
            // equal name and count are not told apart.
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], m.getParameterTypes()[i]);
                }
                Object result = m.invoke(target, values);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(target.getClass().getSimpleName() + "." + name + "/" + args.length);
    }

    private Object convert(Object arg, Class<?> type) {
        if (type == JSCallback.class) {
            if (arg == null) {
                return null;
            }
            // A callback argument is a string like "cb:initSDK"; the first three characters are
            // cut, so its payloads are recorded as "initSDK". invoke and invokeAndKeepAlive record
            // alike, so one-shot and kept callbacks look the same.
            String name = ((String) arg).substring(3);
            return new JSCallback() {
                @Override
                public void invoke(Object data) {
                    record(name, data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    record(name, data);
                }
            };
        }
        // Null passes through for any type other than a callback.
        if (arg == null) {
            return null;
        }
        if (type == JSONObject.class) {
            return arg instanceof JSONObject ? arg : JSON.parseObject(arg.toString());
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are narrowed, e.g. 1.7 becomes int 1.
            return ((Number) arg).intValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) arg).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return arg;
        }
        // Any other type gets the argument unchanged, e.g. a JSONArray for a List parameter.
        return type == String.class ? arg.toString() : arg;
    }

    /** Answers the last permission request and hands the result to every module and component. */
    public void permissions(JSONObject answers) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            // A permission missing from answers counts as denied; granted ones are also granted on
            // the application, so later permission checks pass.
            boolean granted = answers.getBooleanValue(permission);
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
            // 0 and -1 are Android's PERMISSION_GRANTED and PERMISSION_DENIED.
            results[i] = granted ? 0 : -1;
        }
        for (WXModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        for (WXComponent component : components.values()) {
            component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
    }

    /** Sets whether overlays are allowed and hands on the result of the last activity started for result. */
    public void overlay(boolean allowed) {
        ShadowSettings.setCanDrawOverlays(allowed);
        // Only the next activity started for result is answered, always with RESULT_OK and no
        // data, so the answer lies only in the overlay setting just made; with none pending only
        // the setting changes.
        ShadowActivity.IntentForResult intent = shadowOf(activity).getNextStartedActivityForResult();
        if (intent != null) {
            for (WXModule module : modules.values()) {
                module.onActivityResult(intent.requestCode, Activity.RESULT_OK, null);
            }
            for (WXComponent component : components.values()) {
                component.onActivityResult(intent.requestCode, Activity.RESULT_OK, null);
            }
        }
        idle();
    }

    /** Runs what is posted to the main thread and starts the activities the plug-in asked for. */
    public void idle() {
        // The looper runs first so posted work can start activities; each started activity is
        // built from its class with its intent, and intents with no explicit component are
        // skipped.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started.add(intent.getComponent().getClassName());
            System.out.println("started " + intent.getComponent().getClassName());
            // Running the looper again after each start may start more activities, so the loop
            // goes on until none remain.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs one step of a page file. */
    public void step(JSONObject step) throws Exception {
        // A step is chosen by the first key present in the order module, component, ref,
        // permissions, overlay, e.g.
        // {"module":"NativeTencentIM","method":"initSDK","args":[{...},"cb:initSDK"]}; a step with
        // none of them only idles.
        JSONArray args = step.containsKey("args") ? step.getJSONArray("args") : new JSONArray();
        if (step.containsKey("module")) {
            call(step.getString("module"), step.getString("method"), args.toArray());
        } else if (step.containsKey("component")) {
            component(step.getString("component"), step.getString("ref"),
                    step.containsKey("props") ? step.getJSONObject("props") : new JSONObject());
        } else if (step.containsKey("ref")) {
            callRef(step.getString("ref"), step.getString("method"), args.toArray());
        } else if (step.containsKey("permissions")) {
            permissions(step.getJSONObject("permissions"));
        } else if (step.containsKey("overlay")) {
            overlay(step.getBooleanValue("overlay"));
        }
        idle();
    }

    @Test
    public void run() throws Exception {
        // Without -Dpage the test does nothing, so plain test runs pass.
        String page = System.getProperty("page");
        if (page == null) {
            return;
        }
        ExampleHost host = start();
        // The page file holds a JSON array; wrapping it as {"steps": ...} lets json() parse it
        // with keys kept in order.
        JSONArray steps = json("{\"steps\":" + new String(Files.readAllBytes(Paths.get(page))) + "}").getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            host.step(steps.getJSONObject(i));
        }
    }
}
