// Stand-in for the Geetest captcha SDK's listener (obfuscated name); the app overrides the
// callbacks it needs: a(JSONObject) hears the registered challenge, b(String) the validation's
// answer, c(String) an error.
package com.geetest.sdk.Bind;

import org.json.JSONObject;

import java.util.Map;

public abstract class b_2 {
    public void a() {}
    public void a(int num) {}
    public void a(String result) {}
    public void a(JSONObject first) {}
    public void a(boolean success, String result) {}
    public Map<String, String> b() { return null; }
    public void b(String result) {}
    public void b(JSONObject statistics) {}
    public void c(String error) {}
    public boolean c() { return false; }
    public Map<String, String> d() { return null; }
}
