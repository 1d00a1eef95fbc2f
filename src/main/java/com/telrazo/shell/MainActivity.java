/*
 * Shows the company workspace site in one WebView and tells subclasses what the user did there:
 * a finished page of a company's workspace (https://workspace.example/c/<slug>/...) reaches
 * onCompanyWorkspaceReady, and another page of that host after a company page reaches
 * onLeaveCompanyWorkspace once. The options menu offers the inbox and the app lock only where a
 * subclass supports them.
 */
package com.telrazo.shell;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class MainActivity extends Activity {
    private static final String HOST = "workspace.example";
    private static final int MENU_INBOX = Menu.FIRST;
    private static final int MENU_APP_LOCK = Menu.FIRST + 1;
    /** True while the last finished page belonged to a company's workspace. */
    private boolean companyOpen;

    protected boolean supportsNotificationInbox() { return false; }

    protected boolean supportsAppLock() { return false; }

    protected void openNotificationInbox() {}

    protected void openAppLockSettings() {}

    protected void onCompanyWorkspaceReady(String companySlug) {}

    protected void onLeaveCompanyWorkspace() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // PushActivity reads the workspace's session cookie from CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!HOST.equals(uri.getHost())) return;
                List<String> path = uri.getPathSegments();
                if (path.size() >= 2 && "c".equals(path.get(0))) {
                    companyOpen = true;
                    onCompanyWorkspaceReady(path.get(1));
                } else if (companyOpen) {
                    companyOpen = false;
                    onLeaveCompanyWorkspace();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl("https://" + HOST + "/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (supportsNotificationInbox()) menu.add(Menu.NONE, MENU_INBOX, Menu.NONE, "Notification inbox");
        if (supportsAppLock()) menu.add(Menu.NONE, MENU_APP_LOCK, Menu.NONE, "App lock");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_INBOX) openNotificationInbox();
        else if (item.getItemId() == MENU_APP_LOCK) openAppLockSettings();
        else return super.onOptionsItemSelected(item);
        return true;
    }
}
