/*
 * Runs under a plain Application set by @Config, so the app's own Application class does not
 * start. The messages are read through that application's Context, and 500000 serves as a code the
 * app has no text for.
 */
package com.briribex.android.signhere.net.retrofit.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's text for the server's error codes; codes it does not know have none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiErrorMessagesTest {
    @Test
    public void knownCodesHaveTheirTextAndOthersNone() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("This tag already exists.", ApiErrorMessages.getMessage(context, 400054));
        assertEquals("Your plan does not allow more templates.", ApiErrorMessages.getMessage(context, 403042));
        assertNull(ApiErrorMessages.getMessage(context, 500000));
    }
}
