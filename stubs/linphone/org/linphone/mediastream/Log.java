/* Stand-in for the Linphone SDK's mediastream Log, which no registry serves: joins its arguments and hands them to the Factory's LoggingService. */
package org.linphone.mediastream;

import org.linphone.core.Factory;

public final class Log {
    private Log() {
    }

    public static void d(Object... objects) {
        Factory.instance().getLoggingService().debug(join(objects));
    }

    public static void w(Object... objects) {
        Factory.instance().getLoggingService().warning(join(objects));
    }

    public static void e(Object... objects) {
        Factory.instance().getLoggingService().error(join(objects));
    }

    private static String join(Object[] objects) {
        StringBuilder builder = new StringBuilder();
        for (Object object : objects) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(object instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) object) : String.valueOf(object));
        }
        return builder.toString();
    }
}
