/*
 * Works out where an H2 database lives on disk from a JDBC connection string, and decides whether
 * its files still need converting to the newer storage format. getDatabasePath accepts only h2 and
 * postgresql URLs and rejects h2 storage modes that have no plain file to migrate. It takes the
 * file path after "jdbc:h2:" and passes it to PathExpander to expand a leading '~'. needsMigration
 * takes that expanded path, without an extension, and checks the ".h2.db" and ".mv.db" files
 * beside it. It reads only the start of the ".mv.db" file.
 */
package com.welvitro.dbutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class H2Database {

    public static String getDatabasePath(String connectionString) throws UnsupportedDatabaseException
    {
        String rawConnectionStringLower = connectionString.toLowerCase();
        // Both prefixes are tested on the lowercased string, so "JDBC:H2:..." is accepted too.
        if (!rawConnectionStringLower.startsWith("jdbc:h2:") && !rawConnectionStringLower.startsWith( "jdbc:postgresql:"))
        {
            throw new UnsupportedDatabaseException("Not a supported database. Supported databases are h2 and postgresql");
        }

        // Check for not supported databases:

        // h2 storage modes that cannot be migrated
        for (String mode : List.of( "split", "nioMapped", "async", "tcp", "zip", "mem", "memFs", "memLZF", "nioMemFs", "nioMemLZF" ) )
        {
            // The mode is lowercased to match the lowercased URL, so "jdbc:h2:nioMapped:x" is
            // caught as "jdbc:h2:niomapped:". A URL such as "jdbc:h2:file:..." or "jdbc:h2:~/..."
            // passes this loop.
            if (rawConnectionStringLower.startsWith("jdbc:h2:" + mode.toLowerCase() + ":"))
                throw new UnsupportedDatabaseException(String.format("Found not supported h2 %s database", mode));
        }

        // extract the file path from the connection string
        // Group 1 runs from after an optional "file:" prefix up to the first ';'. For example,
        // "jdbc:h2:file:~/db/virt;AUTO_SERVER=TRUE" gives "~/db/virt".
        Matcher matcher = Pattern.compile("jdbc:h2(?::file)?:([^;]+)", Pattern.CASE_INSENSITIVE).matcher(connectionString);
        // find() takes the first h2 prefix anywhere in the string. A postgresql URL has no such
        // prefix and falls through to null.
        if (matcher.find())
        {
            return PathExpander.expand(matcher.group(1));
        }

        return null;
    }

    /**
     * Expects the path without an extension, as returned by getDatabasePath. Returns true when
     * only the old ".h2.db" file exists. If ".mv.db" is absent, opening it throws, so the result
     * is false, including when neither file exists.
     */
    public static boolean needsMigration(String databasePath) {
        File oldDatabaseFile = new File(databasePath + ".h2.db");
        File newDatabaseFile = new File(databasePath + ".mv.db");

        if (oldDatabaseFile.exists() && ! newDatabaseFile.exists()) {
            return true;
        }

        try {
            String content = readFileHeader(newDatabaseFile);
            if (content == null) {
                return false;
            }
            // A header containing ",format:1," counts as the older ".mv.db" format that still
            // needs migration.
            return content.contains(",format:1,");
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes a single read of up to 4096 bytes and returns null for an empty file. The String is
     * built from the whole buffer in the platform charset, so any bytes past bytesRead stay zero.
     */
    private static String readFileHeader(File file) throws IOException
    {
        try(FileInputStream inputStream = new FileInputStream(file)) {
            byte[] header = new byte[4 * 1024];
            int bytesRead = inputStream.read(header);
            if (bytesRead > 0) {
                return new String(header);
            }
        }
        return null;
    }
}
