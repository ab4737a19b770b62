// Host stand-in, not the app's code: a phone has a WebView package installed, Robolectric has none.
// This shadow names one, as Robolectric's own WebView shadow does in all else, so that Capacitor's
// Bridge finds a WebView recent enough. (Java, because Kotlin cannot hide the static it replaces.)
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }
}
