/*
 * Entry point running the migration with no config subdirectory and "readyapi-testengine.yaml".
 */
package com.welvitro.h2migrator;

public class MigrateTestEngine {

    public static void main( String[] args )
    {
        new DatabaseMigrator().migrate( args, null, "readyapi-testengine.yaml");
    }
}
