// Stand-in for the Geetest captcha SDK's controller (obfuscated name). It runs the app's own
// GeetestClient to register a challenge at the captcha URL and to post the validation to the
// validate URL; the puzzle itself is a service, so a plain dialog stands for it and passing it
// answers the challenge.
package com.geetest.sdk.Bind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    public c_2(Context context) {
    }

    /** Registers a challenge, shows the puzzle and posts its validation. */
    public void a(final Context context, final String captchaUrl, final String validateUrl, String lang, final b_2 listener) {
        final GeetestClient client = new GeetestClient(captchaUrl, validateUrl, lang);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject first = client.register("");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (first == null || !client.isSuccess()) {
                            listener.c("captcha register failed");
                            return;
                        }
                        listener.a(first);
                        dialog = new AlertDialog.Builder(context)
                                .setTitle("安全验证")
                                .setPositiveButton("完成验证", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        validate(client, listener);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                });
            }
        }).start();
    }

    private void validate(final GeetestClient client, final b_2 listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String validate = Md5Util.md5(client.getChallenge());
                Map<String, String> form = new HashMap<>();
                form.put("geetest_challenge", client.getChallenge());
                form.put("geetest_validate", validate);
                form.put("geetest_seccode", validate + "|jordan");
                final String answer = client.postForm(form, "utf-8");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null || answer.isEmpty()) listener.c("captcha validate failed");
                        else listener.b(answer);
                    }
                });
            }
        }).start();
    }

    /** The captcha passed: closes it. */
    public void c() {
        if (dialog != null) dialog.dismiss();
    }

    /** The captcha failed or was closed: closes it. */
    public void d() {
        if (dialog != null) dialog.dismiss();
    }
}
