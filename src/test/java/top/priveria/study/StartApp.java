/*
 * Starts the app as a launcher would, by resolving this package's ACTION_MAIN and
 * CATEGORY_LAUNCHER activity. It then prints what a user would meet: the activity, its title, the
 * page loaded in the WebView, the user agent, whether the AndroidApp bridge is bound and whether
 * the progress bar shows. It asserts nothing and fails only when something on the launch path
 * throws. Unlike AppHarness it loads the activity class by its manifest name, so it follows
 * whichever activity is declared as the launcher.
 */
package top.priveria.study;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches the app in Robolectric as a launcher would and prints the screen.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0);
        // Setting the resolved component explicitly makes the intent match the one a launcher
        // would fire.
        launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        WebView web = activity.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        View bar = activity.findViewById(R.id.progress);
        System.out.println("launcher activity: " + ri.activityInfo.name);
        System.out.println("title:             " + activity.getTitle());
        System.out.println("WebView URL:       " + sw.getLastLoadedUrl());
        System.out.println("user agent:        " + web.getSettings().getUserAgentString());
        System.out.println("bridge bound as:   "
                + (sw.getJavascriptInterface("AndroidApp") != null ? "AndroidApp" : "(none)"));
        // Any visibility other than VISIBLE, INVISIBLE included, prints as gone.
        System.out.println("progress bar:      "
                + (bar.getVisibility() == View.VISIBLE ? "visible" : "gone"));
    }
}
