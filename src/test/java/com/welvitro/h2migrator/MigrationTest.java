/*
 * End-to-end tests that run the migrator's main classes in child JVMs. Old-format databases are
 * made with the bundled H2 1.4.200 Shell. Results are checked through exit code, merged console
 * output, file headers and file ownership, and the data is read back with H2 2.1.214. All files
 * live in a fresh per-test temporary directory, which the config helper writes into. The migrate
 * helper then points the migrator at that config.
 */
package com.welvitro.h2migrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the main classes in a child JVM, since every run ends with System.exit.
 */
class MigrationTest
{
    /**
     * Seeds the USERS table, which the migrator requires, plus one row whose name is looked for
     * after migration.
     */
    private static final String USERS = "CREATE TABLE USERS(ID INT PRIMARY KEY, NAME VARCHAR(50)); INSERT INTO USERS VALUES(1, 'alice');";

    @TempDir
    Path dir;

    /**
     * The output holds stdout and stderr merged, so [ERROR] lines can be matched in it.
     */
    record Result(int exitCode, String output) {}

    /**
     * Starts the java binary of the running JDK, then writes the input and closes stdin, so a
     * prompt sees end of stream instead of waiting. All output is read before waitFor, so a child
     * that fills its pipe cannot stall.
     */
    private static Result java(String input, String classPath, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    private static Result h2(String version, String url, String sql) throws Exception
    {
        // Loads the jar for the given H2 version from the test resources. The older one writes
        // old-format files and the newer one reads the migrated result.
        String jar = new File(MigrationTest.class.getResource("/h2-" + version + ".jar").toURI()).getPath();
        // The sa/pw login matches the credentials that migrate writes into config.yml.
        return java("", jar, "org.h2.tools.Shell", "-url", url, "-user", "sa", "-password", "pw", "-sql", sql);
    }

    /** Starts a main class of the migrator on the test class path. */
    private static Result run(Class<?> main, String input, String... args) throws Exception
    {
        List<String> all = new ArrayList<>(List.of(main.getName()));
        all.addAll(List.of(args));
        // The child reuses this test's class path, so it has the migrator classes and their
        // dependencies.
        return java(input, System.getProperty("java.class.path"), all.toArray(new String[0]));
    }

    private Result migrate(Class<?> main, String input, String url, String... args) throws Exception
    {
        // A null url writes YAML without a database section, to test that error path.
        Files.writeString(dir.resolve("config.yml"), url == null ? "other: 1\n" : "database:\n  url: " + url + "\n  user: sa\n  password: pw\n");
        List<String> all = new ArrayList<>(List.of("-c", dir.resolve("config.yml").toString()));
        all.addAll(List.of(args));
        return run(main, input, all.toArray(new String[0]));
    }

    private static String header(Path file) throws Exception
    {
        // Needs at least 100 bytes in the file, or the String constructor throws. The MVStore
        // header with its format field lies within this range.
        return new String(Files.readAllBytes(file), 0, 100);
    }

    /** When run as root, hands the file to "nobody" and returns that owner; otherwise null. */
    private static UserPrincipal handToNobody(Path file) throws Exception
    {
        // Only root can change owners, so for other users the ownership assertions are skipped.
        if (!System.getProperty("user.name").equals("root")) {
            return null;
        }
        UserPrincipal nobody = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody");
        Files.setOwner(file, nobody);
        return nobody;
    }

    @Test
    void virtServerMigratesPageStoreDatabase() throws Exception
    {
        Path home = Files.createDirectories(dir.resolve("home"));
        Files.createDirectories(home.resolve("db"));
        Path old = home.resolve("db/virt.h2.db");
        // MV_STORE=FALSE makes 1.4.200 write a page-store .h2.db file. The BLOBS row adds binary
        // data that must survive migration exactly.
        h2("1.4.200", "jdbc:h2:file:" + home.resolve("db/virt") + ";MV_STORE=FALSE",
                USERS + "CREATE TABLE BLOBS(ID INT PRIMARY KEY, DATA BINARY(1073741824)); INSERT INTO BLOBS VALUES(7, X'00ff10');");
        UserPrincipal nobody = handToNobody(old);
        byte[] oldBytes = Files.readAllBytes(old);
        Files.writeString(home.resolve("cfg.yml"), "database:\n  url: jdbc:h2:~/db/virt;AUTO_SERVER=TRUE\n  user: sa\n  password: pw\n");

        // The run gets an empty stdin yet finishes with -u, while runs without -u depend on the
        // typed answer. The tilde in both the -c path and the URL resolves against the -o
        // directory, as the assertions under home show.
        Result result = run(MigrateVirtServer.class, "", "-o", home.toString(), "-c", "~/cfg.yml", "-u");

        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("=== Migration finished successfully ==="));
        assertTrue(result.output().contains("Old database file '" + old + "' can be deleted manually"), result.output());
        assertTrue(header(home.resolve("db/virt.mv.db")).contains(",format:2,"));
        if (nobody != null) {
            assertEquals(nobody, Files.getOwner(home.resolve("db/virt.mv.db")));
        }
        // The old page-store file is left byte-for-byte intact, and the temporary export script is
        // gone.
        assertArrayEquals(oldBytes, Files.readAllBytes(old));
        assertFalse(Files.exists(home.resolve("db/export.sql")));
        String rows = h2("2.1.214", "jdbc:h2:file:" + home.resolve("db/virt"), "SELECT NAME FROM USERS; SELECT ID, RAWTOHEX(DATA) FROM BLOBS").output();
        // The text 7  | 00ff10 is how the 2.1.214 Shell prints that row, which proves the binary
        // bytes were converted correctly.
        assertTrue(rows.contains("alice") && rows.contains("7  | 00ff10"), rows);
    }

    @Test
    void testEngineReplacesOldMvStoreKeepingBackupAndOwner() throws Exception
    {
        Path mv = dir.resolve("engine.mv.db");
        // Without MV_STORE=FALSE, 1.4.200 creates an .mv.db file in format 1, which is what this
        // test replaces.
        h2("1.4.200", "jdbc:h2:file:" + dir.resolve("engine"), USERS);
        assertTrue(header(mv).contains(",format:1,"));
        UserPrincipal nobody = handToNobody(mv);
        byte[] oldBytes = Files.readAllBytes(mv);

        // Only the exact answer YES confirms replacing the file in place.
        Result result = migrate(MigrateTestEngine.class, "YES\n", "jdbc:h2:file:" + dir.resolve("engine"));

        assertEquals(0, result.exitCode(), result.output());
        List<Path> backups;
        try (var files = Files.list(dir)) {
            // Backup names are the base name, digit groups of 8, 6 and 3, and six word characters,
            // and they keep the .mv.db extension.
            backups = files.filter(f -> f.getFileName().toString().matches("engine-backup-\\d{8}\\.\\d{6}\\.\\d{3}-\\w{6}\\.mv\\.db")).toList();
        }
        assertEquals(1, backups.size());
        // The single backup holds the old file unchanged, while engine.mv.db itself now has format
        // 2.
        assertArrayEquals(oldBytes, Files.readAllBytes(backups.get(0)));
        assertTrue(header(mv).contains(",format:2,"));
        assertTrue(h2("2.1.214", "jdbc:h2:file:" + dir.resolve("engine"), "SELECT NAME FROM USERS").output().contains("alice"));
        if (nobody != null) {
            assertEquals(nobody, Files.getOwner(mv));
        }
    }

    @Test
    void helpAndUnknownOptionPrintUsage() throws Exception
    {
        Result help = run(MigrateVirtServer.class, "", "-h");
        assertEquals(0, help.exitCode());
        assertTrue(help.output().contains("usage: h2-migrator"));
        // An unknown option ends with exit code 1 and the usage text. The -h run above exits with
        // 0.
        Result unknown = run(MigrateTestEngine.class, "", "-x");
        assertEquals(1, unknown.exitCode());
        assertTrue(unknown.output().contains("Unrecognized option: -x") && unknown.output().contains("usage: h2-migrator"));
    }

    @Test
    void failedExportEndsRunAndLeavesFiles() throws Exception
    {
        h2("1.4.200", "jdbc:h2:file:" + dir.resolve("engine"), USERS);
        byte[] oldBytes = Files.readAllBytes(dir.resolve("engine.mv.db"));
        // a script left from an earlier export must not be imported in place of the failed one
        Files.writeString(dir.resolve("export.sql"), "CREATE CACHED TABLE \"PUBLIC\".\"USERS\"(ID INT);");
        // A wrong password makes the export step fail before anything is replaced.
        Files.writeString(dir.resolve("config.yml"), "database:\n  url: jdbc:h2:file:" + dir.resolve("engine") + "\n  user: sa\n  password: wrong\n");

        Result result = run(MigrateTestEngine.class, "", "-c", dir.resolve("config.yml").toString(), "-u");

        assertEquals(1, result.exitCode(), result.output());
        assertTrue(result.output().contains("[ERROR] Could not export database") && result.output().contains("Wrong user name or password"));
        assertArrayEquals(oldBytes, Files.readAllBytes(dir.resolve("engine.mv.db")));
        try (var files = Files.list(dir)) {
            // Three files existed before the run; a count of two shows the failed run left no
            // backup or new database behind.
            assertEquals(2, files.count());
        }
    }

    @Test
    void anythingButYesAbortsAndLeavesFiles() throws Exception
    {
        h2("1.4.200", "jdbc:h2:file:" + dir.resolve("engine"), USERS);
        byte[] oldBytes = Files.readAllBytes(dir.resolve("engine.mv.db"));

        // The lowercase yes is not accepted, so the run aborts with exit code 0.
        Result result = migrate(MigrateTestEngine.class, "yes\n", "jdbc:h2:file:" + dir.resolve("engine"));

        assertEquals(0, result.exitCode());
        assertTrue(result.output().contains("Aborting"));
        assertArrayEquals(oldBytes, Files.readAllBytes(dir.resolve("engine.mv.db")));
        try (var files = Files.list(dir)) {
            // Only the database and config.yml remain, with no export script or backup.
            assertEquals(2, files.count());
        }
    }

    @Test
    void checksEndRunWithoutMigrating() throws Exception
    {
        // A non-h2 URL ends the run as success, with no migration.
        Result postgres = migrate(MigrateVirtServer.class, "", "jdbc:postgresql://localhost/virt", "-u");
        assertEquals(0, postgres.exitCode());
        assertTrue(postgres.output().contains("Database is not h2, no migration needed"));
        assertTrue(migrate(MigrateVirtServer.class, "", "jdbc:h2:mem:virt", "-u").output().contains("Found not supported h2 mem database"));
        // A format 2 header alone makes the database count as already migrated.
        Files.writeString(dir.resolve("new.mv.db"), "H:2,block:2,blockSize:1000,format:2,version:1,fletcher:0");
        assertTrue(migrate(MigrateVirtServer.class, "", "jdbc:h2:file:" + dir.resolve("new"), "-u").output().contains("Database is already migrated"));

        Result noSection = migrate(MigrateVirtServer.class, "", null, "-u");
        // Configuration errors end with exit code 1, unlike the checks above.
        assertEquals(1, noSection.exitCode());
        assertTrue(noSection.output().contains("[ERROR] Could not find database section"));
        Files.writeString(dir.resolve("config.yml"), "database:\n  user: sa\n");
        // No -u is given here, so the config error is reported before any confirmation is read.
        Result noUrl = run(MigrateVirtServer.class, "", "-c", dir.resolve("config.yml").toString());
        assertEquals(1, noUrl.exitCode());
        assertTrue(noUrl.output().contains("[ERROR] Could not find database connection string"));
        Result missing = run(MigrateVirtServer.class, "", "-c", dir.resolve("none.yml").toString());
        assertEquals(1, missing.exitCode());
        assertTrue(missing.output().contains("[ERROR] Could not read configuration file"));
    }

    @Test
    void databaseWithoutUsersTableIsRefused() throws Exception
    {
        // Creates a page-store database that has no USERS table.
        h2("1.4.200", "jdbc:h2:file:" + dir.resolve("old") + ";MV_STORE=FALSE", "CREATE TABLE SETTINGS(ID INT)");

        Result result = migrate(MigrateVirtServer.class, "", "jdbc:h2:file:" + dir.resolve("old"), "-u");

        assertEquals(1, result.exitCode());
        assertTrue(result.output().contains("[ERROR]") && result.output().contains("Downgrade to version"));
        // The refusal happens before conversion, so no .mv.db file is created.
        assertFalse(Files.exists(dir.resolve("old.mv.db")));
    }
}
