/*
 * Stand-in for Qt 5's Android bindings (the Qt host program is not rebuilt here): the application
 * base class that PokerApplication extends. No Qt delegate is loaded, so invokeDelegate reports
 * that nothing was invoked.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
    public static class InvokeResult
    {
        public boolean invoked = false;
    }

    public static InvokeResult invokeDelegate(Object... args)
    {
        return new InvokeResult();
    }
}
