/*
 * Turns a throwable into text: a one-line description of its class and message, or its full stack
 * trace.
 */
package com.company.product.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {
    /**
     * One line naming the throwable's class and message.
     */
    public static String getDescription(Throwable t) {
        return t.getClass().getName() + ": " + t.getMessage();
    }

    /**
     * Gives the same text as printStackTrace on the console, causes included, as one string.
     */
    public static String getStacktrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
