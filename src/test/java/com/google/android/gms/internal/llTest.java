/*
 * Checks that ll.a returns a ku for the default application and null once the application's
 * targetSdkVersion is lowered to 10.
 */
package com.google.android.gms.internal;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class llTest {

    @Test
    public void noPlayerForAppsThatTargetBelowApi11() {
        Context context = RuntimeEnvironment.getApplication();
        ll factory = new ll();

        assertTrue(factory.a(context, new lt(), 0, false, new amc(), null) instanceof ku);

        // The application info is changed in place, so the second call sees the lower target while
        // every other argument stays the same.
        context.getApplicationInfo().targetSdkVersion = 10;
        assertNull(factory.a(context, new lt(), 0, false, new amc(), null));
    }
}
