/*
 * Shows help pages as HTML inside a WebView. The data string of the launching intent picks the
 * first page, and the options menu picks later ones. Each page's HTML comes from a string resource
 * and loads with the app's assets folder as its base URL. A WebViewClient scrolls every finished
 * page back to the top, and the toolbar serves as the action bar with an up button that acts like
 * Back.
 */
package gian.volontariato.VolontariaMente;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VolontariaMenteHelp extends AppCompatActivity {

    WebView webview;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // in teoria dovrebbe consentire di spegnere lo schermo
        String versionName;
        try {
            // The title shows the app name plus the installed version name; if the package lookup
            // fails, "x.x" is shown instead and the exception message is logged.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = "x.x";
            Log.v("activity create",e.getMessage());
        }
        setTitle( getResources().getString(R.string.app_name) + " " + versionName);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Up presses are routed to onSupportNavigateUp, which performs Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the content.
        params.setScrollFlags(0);
        // The intent data is the key for the first page; it must be present, because contentEquals
        // is called on it directly.
        String apppageHelp = getIntent().getDataString();

        webview = (WebView) findViewById(R.id.webview);
        // Turns on the WebView's built-in zoom support so users can zoom the help text.
        webview.getSettings().setBuiltInZoomControls(true);

        // onPageFinished starts a 100 ms countdown with a 100 ms tick interval; only onFinish does
        // anything, and it scrolls the view to 0,0 so each loaded page is shown from its top.
        webview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                final View myView = view;
                new CountDownTimer(100, 100) {
                    public void onFinish() {
                        myView.scrollTo(0, 0);
                    }
                    public void onTick(long millisUntilFinished) {
                        // millisUntilFinished    The amount of time until finished.
                    }
                }.start();
            }
        });

        // Six keys are recognised and each test runs on its own; an unknown key loads nothing and
        // leaves the WebView empty. The assets base URL lets relative links and images in the HTML
        // resolve to files in the assets folder.
        if (apppageHelp.contentEquals("mainMenuHelp"))
            webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.mainMenu),
                    "text/html", "utf-8", null);
        if (apppageHelp.contentEquals("shiftsListHelp"))
            webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.shiftsList),
                    "text/html", "utf-8", null);
        if (apppageHelp.contentEquals("volunteersListHelp"))
            webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.volunteersList),
                    "text/html", "utf-8", null);
        if (apppageHelp.contentEquals("notificationsHelp"))
            webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.Notifications),
                    "text/html", "utf-8", null);
        if (apppageHelp.contentEquals("statisticsHelp"))
            webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.Statistics),
                    "text/html", "utf-8", null);
        if (apppageHelp.contentEquals("privacyHelp"))
            webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.Privacy),
                    "text/html", "utf-8", null);
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    /**
     * The switch handles five pages and reloads the WebView with the chosen one; privacy help is
     * loaded only from the intent key. Any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mainMenu:
                webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.mainMenu),
                        "text/html", "utf-8", null);
                return true;
            case R.id.shiftsList:
                webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.shiftsList),
                        "text/html", "utf-8", null);
                return true;
            case R.id.volunteersList:
                webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.volunteersList),
                        "text/html", "utf-8", null);
                return true;
            case R.id.Notifications:
                webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.Notifications),
                        "text/html", "utf-8", null);
                return true;
            case R.id.statistics:
                webview.loadDataWithBaseURL("file:///android_asset/", getResources().getString(R.string.Statistics),
                        "text/html", "utf-8", null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
