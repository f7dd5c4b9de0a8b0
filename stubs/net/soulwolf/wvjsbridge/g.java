// Small working replacement for the WebView JavaScript bridge (net.soulwolf.wvjsbridge), which no
// registry here serves: the page calls native handlers by name, native code calls the page.
package net.soulwolf.wvjsbridge;

/** A callback that receives an answer. */
public interface g {
    void a(String data);
}
