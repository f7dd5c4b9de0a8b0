// Small working replacement for a helper of the Geetest captcha SDK, which no registry here serves;
// GeetestClient calls it.
package com.geetest.sdk.Bind;

/** The state of one captcha session. */
public class ChallengeState {
    private int success;
    private String challenge, gt, result, resultData, validate, apiServer, theme, staticServers;
    private boolean logo;

    public int getSuccess() { return success; }
    public void setSuccess(int v) { success = v; }
    public String getChallenge() { return challenge; }
    public void setChallenge(String v) { challenge = v; }
    public String getGt() { return gt; }
    public void setGt(String v) { gt = v; }
    public void setResult(String v) { result = v; }
    public String getResultData() { return resultData; }
    public void setResultData(String v) { resultData = v; }
    public String getValidate() { return validate; }
    public void setValidate(String v) { validate = v; }
    public String getApiServer() { return apiServer; }
    public void setApiServer(String v) { apiServer = v; }
    public String getTheme() { return theme; }
    public void setTheme(String v) { theme = v; }
    public void setLogo(boolean v) { logo = v; }
    public void setStaticServers(String v) { staticServers = v; }

    /** A registered session: success, with a challenge and a gt. */
    public boolean isAvailable() {
        return success == 1 && challenge != null && gt != null;
    }

    /** The code sent with a passed validation. */
    public String getSecCode() {
        return validate == null ? null : validate + "|jordan";
    }
}
