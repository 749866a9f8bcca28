/*
 * Supplies the root path under which database paths are built.
 */
package com.belrenor.fluctuate.database;

public class DatabasePaths {

    /** The database's root: the users' records are at private/<user id>/<site key> below it. */
    public static String getRoot() {
        return "/";
    }
}
