/*
 * Checked exception whose only content is a message explaining why a database URL cannot be
 * migrated.
 */
package com.welvitro.dbutil;

/**
 * Thrown by H2Database.getDatabasePath for a URL of a database or h2 mode that cannot be migrated.
 */
public class UnsupportedDatabaseException extends Exception
{
    public UnsupportedDatabaseException(String message)
    {
        super(message);
    }
}
