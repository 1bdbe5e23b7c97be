package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of Android for the tests.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
