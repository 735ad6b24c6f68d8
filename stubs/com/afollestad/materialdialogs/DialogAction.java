/*
 * Stand-in for com.afollestad:material-dialogs, whose served version needs support libraries that
 * are not served here: the button a callback is for.
 */
package com.afollestad.materialdialogs;

/**
 * The library also has a NEUTRAL action; here there are only two, and no neutral button can be
 * built.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
