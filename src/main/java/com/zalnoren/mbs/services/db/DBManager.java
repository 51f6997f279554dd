package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

/**
 * Gives access to the main DB and to custom DBs, known by alias or by root
 * folder. The alias "&lt;main&gt;" names the main DB.
 */
public interface DBManager {

    /**
     * Gets the custom DB with the given root folder.
     */
    DB getCustomDB(File root) throws IOException;

    /**
     * Gets the custom DB with the given root folder.
     */
    DB getCustomDB(File root, boolean critical) throws IOException;

    /**
     * Gets the custom DB with the given alias and root folder.
     */
    DB getCustomDB(String alias, File root) throws IOException, SecurityException;

    /**
     * Gets the custom DB with the given alias and root folder.
     */
    DB getCustomDB(String alias, File root, boolean critical) throws IOException, SecurityException;

    /**
     * Gets the custom DB with the given alias, in its default folder.
     */
    DB getCustomDB(String alias) throws IOException, SecurityException;

    /**
     * Gets the custom DB with the given alias, in its default folder.
     */
    DB getCustomDB(String alias, boolean critical) throws IOException, SecurityException;

    /**
     * Releases the custom DB; it is closed when no users remain.
     */
    void ungetCustomDB(DB dbCustom);

    /**
     * Releases the custom DB with the given alias.
     */
    void ungetCustomDB(String alias);

    /**
     * Saves the main DB.
     */
    void save();

    /**
     * Lists the aliases of the custom DBs in use.
     */
    String[] listActiveCustomDBAliases();

    /**
     * Lists the aliases of all known custom DBs.
     */
    String[] listCustomDBAliases();

    /**
     * Deletes the custom DB and its folder, unless it is in use.
     */
    boolean deleteCustomDB(DB dbCustom) throws SecurityException;

    /**
     * Deletes the custom DB with the given alias and its folder, unless it
     * is in use.
     */
    boolean deleteCustomDB(String alias) throws SecurityException;
}
