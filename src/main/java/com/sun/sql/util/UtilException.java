package com.sun.sql.util;

// A failure of the utility layer, identified by its number and, where one is
// known, a detail.

public class UtilException extends Exception {

    public UtilException (int number) {
        this (number, null);
    }

    public UtilException (int number, String detail) {
        super ("UtilException " + number + (detail == null ? "" : ": " + detail));
    }
}
