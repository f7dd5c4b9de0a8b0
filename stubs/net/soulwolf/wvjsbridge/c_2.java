// Small working replacement for the WebView JavaScript bridge (net.soulwolf.wvjsbridge), which no
// registry here serves: the page calls native handlers by name, native code calls the page.
package net.soulwolf.wvjsbridge;

/** A native handler that the page calls with its data and a callback for the answer. */
public interface c_2 {
    void a(String data, g function);
}
