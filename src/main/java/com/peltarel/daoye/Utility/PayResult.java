package com.peltarel.daoye.Utility;

/**
 * Alipay's answer to a payment, "resultStatus={...};memo={...};result={...}", split by parse().
 */
public class PayResult {
    private final String raw;
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String raw) {
        this.raw = raw;
    }

    public void parse() {
        // Without a raw string, every field stays null.
        if (raw == null) return;
        for (String part : raw.split(";")) {
            if (part.startsWith("resultStatus")) resultStatus = valueOf(part, "resultStatus");
            // Must test for "result=": "resultStatus" also starts with "result" and would
            // otherwise overwrite result.
            if (part.startsWith("result=")) result = valueOf(part, "result");
            if (part.startsWith("memo")) memo = valueOf(part, "memo");
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        // Takes the text between "key={" and the last "}" of the part. For example, "memo={done}"
        // gives "done".
        return part.substring(part.indexOf(prefix) + prefix.length(), part.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
