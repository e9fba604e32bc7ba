/*
 * Stand-in for the Emarsys mobile engage SDK (not served by a public registry): it keeps what the
 * app hands it (the setup config, the contact, the push token) and reaches no server.
 */
package com.emarsys;

import com.emarsys.config.EmarsysConfig;

public final class Emarsys
{
    public static EmarsysConfig config;
    public static String contactFieldValue;
    private static Push push;

    public static void setup(EmarsysConfig config)
    {
        Emarsys.config = config;
        push = new Push();
    }

    /** The push API, once the SDK is set up. */
    public static Push getPush()
    {
        return push;
    }

    public static void setContact(String contactFieldValue)
    {
        Emarsys.contactFieldValue = contactFieldValue;
    }

    public static final class Push
    {
        public String pushToken;

        public void setPushToken(String pushToken)
        {
            this.pushToken = pushToken;
        }
    }
}
