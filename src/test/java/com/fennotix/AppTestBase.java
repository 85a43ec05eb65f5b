/*
 * Gives each test its own AppHost, made before the test and closed after it, so no backend or data
 * copy is shared between tests.
 */
package com.fennotix;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the app on its host, with the backend stand-in on a fresh copy of the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.close();
    }
}
