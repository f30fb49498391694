/*
 * Reports root when the su-check command run by CommandReader prints at least one line; null or
 * empty output means not rooted.
 */
package com.gmail.heagoo.filemon.logging;

import java.util.ArrayList;

/**
 * Tells whether the phone is rooted: "which su" prints the path of the su binary.
 */
public class RootChecker {

    public boolean isRooted() {
        ArrayList lines = new CommandReader().run(SuCommand.check_su_binary);
        return lines != null && !lines.isEmpty();
    }
}
