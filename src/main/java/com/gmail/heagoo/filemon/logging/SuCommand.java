/*
 * Lists root-related commands as argument arrays, which CommandReader runs.
 */
package com.gmail.heagoo.filemon.logging;

/**
* Super-user commands
*/
public enum SuCommand {

    check_su_binary(new String[] {"/system/xbin/which", "su"});

    String[] command;

    SuCommand(String[] command) {
            this.command = command;
    }
}
