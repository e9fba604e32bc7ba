/* Stand-in for the Emarsys mobile engage SDK (see com.emarsys.Emarsys): the setup config. */
package com.emarsys.config;

import android.app.Application;

public final class EmarsysConfig
{
    public final Application application;
    public final String mobileEngageApplicationCode;
    public final int contactFieldId;

    private EmarsysConfig(Builder builder)
    {
        application = builder.application;
        mobileEngageApplicationCode = builder.mobileEngageApplicationCode;
        contactFieldId = builder.contactFieldId;
    }

    public static final class Builder
    {
        private Application application;
        private String mobileEngageApplicationCode;
        private int contactFieldId;

        public Builder application(Application application)
        {
            this.application = application;
            return this;
        }

        public Builder mobileEngageApplicationCode(String mobileEngageApplicationCode)
        {
            this.mobileEngageApplicationCode = mobileEngageApplicationCode;
            return this;
        }

        public Builder contactFieldId(int contactFieldId)
        {
            this.contactFieldId = contactFieldId;
            return this;
        }

        public EmarsysConfig build()
        {
            return new EmarsysConfig(this);
        }
    }
}
