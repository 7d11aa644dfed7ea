/*
 * Entry point running the migration with config under "virt-server" and file "virt-server.yml".
 */
package com.welvitro.h2migrator;

public class MigrateVirtServer {

    public static void main( String[] args )
    {
        new DatabaseMigrator().migrate( args, "virt-server", "virt-server.yml");
    }
}
