/*
 * The app's start: `mvn -q test -Dtest=StartApp` launches PushActivity from the launcher intent in
 * its host, Robolectric, with the stand-ins in place, and prints what the user sees.
 */
package com.telrazo.shell;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PushActivity activity = Host.start();
        System.out.println("Page: " + shadowOf(Host.webView(activity)).getLastLoadedUrl());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
    }
}
