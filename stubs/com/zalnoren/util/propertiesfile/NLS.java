/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.util.propertiesfile;

/**
 * Base of message classes; formats messages with numbered arguments.
 */
public class NLS {

    /**
     * Replaces each {0}, {1}... in the pattern with the argument of that
     * index. Other characters, apostrophes too, are kept as they are.
     */
    public static String fmt(String pattern, Object... args) {
        StringBuilder res = new StringBuilder(pattern.length() + 16);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('}', i);
            if (c == '{' && end > i + 1) {
                try {
                    int index = Integer.parseInt(pattern.substring(i + 1, end));
                    if (args != null && index >= 0 && index < args.length) {
                        res.append(args[index]);
                        i = end + 1;
                        continue;
                    }
                } catch (NumberFormatException nfe) {
                    // not an argument: kept as it is
                }
            }
            res.append(c);
            i++;
        }
        return res.toString();
    }
}
