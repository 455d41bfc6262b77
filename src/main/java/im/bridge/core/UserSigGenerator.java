package im.bridge.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a UserSig locally from the app's secret key, and asks for the runtime permissions that
 * calls and rooms need.
 */
public class UserSigGenerator {
    /** 签名有效期：7 天 */
    private static final long EXPIRE_SECONDS = 604800;

    /**
     * The sig covers userId, sdkAppId, time and expiry. The JSON repeats the same time and expiry,
     * so both must come from these same values.
     */
    public static String generate(String userId, int sdkAppId, String key) {
        // Seconds since the epoch. Validity is counted from this moment.
        long time = System.currentTimeMillis() / 1000;
        // Each field is "name:value" plus a newline, in this order. Changing the order or the
        // separators changes the sig.
        String content = "TLS.identifier:" + userId + "\nTLS.sdkappid:" + sdkAppId
                + "\nTLS.time:" + time + "\nTLS.expire:" + EXPIRE_SECONDS + "\n";
        String sig;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            sig = Base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // An empty key cannot sign: no UserSig can be made.
            return "";
        }
        // Passing true keeps the keys in insertion order in the JSON text.
        JSONObject json = new JSONObject(true);
        json.put("TLS.ver", "2.0");
        json.put("TLS.identifier", userId);
        json.put("TLS.sdkappid", sdkAppId);
        json.put("TLS.expire", EXPIRE_SECONDS);
        json.put("TLS.time", time);
        json.put("TLS.sig", sig);
        // The JSON is compressed first and then turned into Base64 text.
        Deflater deflater = new Deflater();
        deflater.setInput(json.toJSONString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // deflate writes at most the buffer's 2048 bytes.
        byte[] buffer = new byte[2048];
        int length = deflater.deflate(buffer);
        // Frees the deflater's native memory.
        deflater.end();
        String base64 = Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
        // Swaps the three Base64 characters that have meaning in URLs. For example, "ab+/="
        // becomes "ab*-_".
        return base64.replace('+', '*').replace('/', '-').replace('=', '_');
    }

    /** Asks for the camera and the microphone, those not granted yet, in one dialog. */
    public static void checkPermissions(Activity activity) {
        // Asks only for the camera and microphone. Permissions already granted are left out, and
        // no dialog appears when both are granted.
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Request code 100 comes back in the activity's permission result.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 100);
        }
    }

    public static void requestPermission(Activity activity, int requestCode) {
        // Asks for the microphone alone, even if it is already granted. requestCode comes back in
        // the result.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }
}
