/*
 * Unit tests for the static helpers in H2Database and PathExpander. They cover how a JDBC URL
 * becomes a file path or an error, and how the files on disk decide whether migration is needed.
 * The migration check runs on a temporary directory that each step changes.
 */
package com.welvitro.dbutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2DatabaseTest
{
    /**
     * Expected results are built from this property, so the assertions hold on any machine.
     */
    private static final String HOME = System.getProperty("user.home");

    @Test
    void getDatabasePathCutsOptionsAndExpandsHome() throws Exception
    {
        // Everything from the first semicolon on is dropped, and the file: prefix goes with it.
        assertEquals("/data/virt", H2Database.getDatabasePath("jdbc:h2:file:/data/virt;AUTO_SERVER=TRUE"));
        assertEquals(HOME + "/db/virt", H2Database.getDatabasePath("jdbc:h2:~/db/virt"));
        // A URL for another database returns null instead of throwing, unlike the MySQL URL below.
        assertNull(H2Database.getDatabasePath("jdbc:postgresql://localhost/virt"));
    }

    @Test
    void getDatabasePathRejectsOtherDatabasesAndModes()
    {
        assertTrue(assertThrows(UnsupportedDatabaseException.class, () -> H2Database.getDatabasePath("jdbc:mysql://localhost/db"))
                .getMessage().startsWith("Not a supported database"));
        // The upper-case URL still counts as h2 mem, so the prefix test ignores case.
        assertEquals("Found not supported h2 mem database",
                assertThrows(UnsupportedDatabaseException.class, () -> H2Database.getDatabasePath("JDBC:H2:MEM:test")).getMessage());
        assertEquals("Found not supported h2 tcp database",
                assertThrows(UnsupportedDatabaseException.class, () -> H2Database.getDatabasePath("jdbc:h2:tcp://localhost/~/db")).getMessage());
    }

    @Test
    void needsMigrationOnlyForOldFormats(@TempDir Path dir) throws Exception
    {
        String db = dir.resolve("db").toString();
        assertFalse(H2Database.needsMigration(db));
        // A .h2.db file with arbitrary bytes is enough to make migration needed.
        Files.write(Path.of(db + ".h2.db"), new byte[16]);
        assertTrue(H2Database.needsMigration(db));
        // An empty .mv.db beside the .h2.db turns the answer back to false, so the .mv.db file is
        // checked first.
        Files.write(Path.of(db + ".mv.db"), new byte[0]);
        assertFalse(H2Database.needsMigration(db));
        // The format field in the .mv.db header decides the result: format 1 needs migration and
        // format 2 does not.
        Files.writeString(Path.of(db + ".mv.db"), "H:2,block:2,blockSize:1000,format:1,version:1,fletcher:0");
        assertTrue(H2Database.needsMigration(db));
        Files.writeString(Path.of(db + ".mv.db"), "H:2,block:2,blockSize:1000,format:2,version:1,fletcher:0");
        assertFalse(H2Database.needsMigration(db));
    }

    @Test
    void expandReplacesOwnAndNamedHome()
    {
        assertEquals(HOME + "/x", PathExpander.expand("~/x"));
        assertEquals(HOME + "/x", PathExpander.expand("~" + System.getProperty("user.name") + "/x"));
        // A tilde followed by an unknown user name is returned unchanged.
        assertEquals("~nosuchuser4711/x", PathExpander.expand("~nosuchuser4711/x"));
    }
}
