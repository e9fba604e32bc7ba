/*
 * Checks, under Robolectric, that launching PokerActivity sets up the Adjust, Batch and Emarsys
 * SDKs from config keys given through Host. Each test first sets a key and then launches again. It
 * then inspects either the SDK's static state or log lines captured by ShadowLog. The assertions
 * hold only in that order.
 */
package com.bralevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.emarsys.Emarsys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Adjust, Batch and Emarsys set up as the config says. */
@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest
{
    @Before
    public void setUp()
    {
        Host.prepare();
    }

    /**
     * Reports whether any message logged under the tag contains the fragment as a substring. For
     * example, "SANDBOX" matches any Adjust line that mentions that environment.
     */
    private static boolean logged(String tag, String part)
    {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(part));
    }

    @Test
    public void adjustRunsInTheConfiguredEnvironmentFollowsTheLifecycleAndOptsOut()
    {
        // With no production key set, the launch logs the sandbox environment. Pausing the
        // controller must then reach the Adjust lifecycle callback, which shows as an
        // onActivityPaused line.
        ActivityController<PokerActivity> controller = Host.launch(null);
        assertTrue(logged("Adjust", "SANDBOX"));
        controller.pause();
        assertTrue(logged("AdjustServices", "onActivityPaused"));

        // Every key change is followed by a fresh launch, because the expected state appears only
        // after launching again.
        Host.config("mobile.adjust.production", "true");
        Host.launch(null);
        assertTrue(logged("Adjust", "PRODUCTION"));

        Host.config("mobile.adjust.opt.out", "true");
        Host.launch(null);
        // This is awaited rather than asserted once, so the disabled state may appear after the
        // launch returns.
        Host.await(() -> !Adjust.isEnabled());
    }

    @Test
    public void batchTakesTheKeyAndTheOptOutAndNothingWithoutAKey()
    {
        Host.config("mobile.batch.opt.out", "true");
        Host.launch(null);
        assertTrue(Batch.optedOut);

        // Clearing the field first makes the null check prove that this launch, with an empty key,
        // did not configure Batch. Without it, the check could pass or fail on the value left by
        // the earlier launch.
        Batch.config = null;
        Host.config("mobile.batch.push.android.api.key", "");
        Host.launch(null);
        assertNull(Batch.config);
    }

    @Test
    public void emarsysContactFieldComesFromTheConfigOrTheAndroidId()
    {
        Host.launch(null);
        // With the default config, the contact field id is 3.
        assertEquals(3, Emarsys.config.contactFieldId);

        Host.config("emarsys.specifics", "false");
        // With emarsys.specifics off, the id must equal String.hashCode of the ANDROID_ID. That is
        // why the secure setting is written before the launch that reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Host.launch(null);
        assertEquals("9774d56d682e549c".hashCode(), Emarsys.config.contactFieldId);
    }
}
