/*
 * Migrates an H2 database named in a YAML configuration file from the old file format to the new
 * one. It uses two bundled H2 jars run as separate java processes: version 1.4.200 exports an SQL
 * script and version 2.1.214 imports it. migrate parses options first, finds and loads the config,
 * resolves and checks the database path, and asks for confirmation. It then exports, validates and
 * patches the script, imports it, and tries to give the new file the old file's owner and group.
 * Every stop, whether success, refusal or error, ends the JVM through System.exit.
 */
package com.welvitro.h2migrator;

import com.welvitro.dbutil.H2Database;
import com.welvitro.dbutil.PathExpander;
import com.welvitro.dbutil.UnsupportedDatabaseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.yaml.snakeyaml.Yaml;

public class DatabaseMigrator
{

    /**
     * Set by parseConfigPath and read by migrate, so the options must be parsed before the
     * confirmation prompt.
     */
    private static boolean unattended;

    public final void migrate(String[] args, String subDir, String defaultConfigFile)
    {
        // Options are parsed before any path handling because "-o" can replace user.home, which
        // both PathExpander.expand and findConfigFile read.
        Optional<String> configPathOption = parseConfigPath( args );
        printf( "=== Migration of h2 database ===%n%n" );

        String configPath;
        if(configPathOption.isPresent()) {
            configPath = PathExpander.expand(configPathOption.get());
        }
        else {
            configPath = findConfigFile(subDir, defaultConfigFile);
        }

        printf( "Using configuration file '%s'%n", configPath );

        Map config = new HashMap();
        try
        {
            // Expects a top-level mapping with a "database" mapping holding "url" and optionally
            // "user" and "password".
            config = new Yaml().load(Files.readString(Path.of(configPath)));
        }
        catch (IOException e)
        {
            printErrorAndExit( "Could not read configuration file" );
        }

        if(!config.containsKey("database")) {
            printErrorAndExit( "Could not find database section in configuration file" );
        }

        Map database = (Map)config.get("database");
        String connectionString = (String)database.get("url");
        if(connectionString == null) {
            printErrorAndExit( "Could not find database connection string" );
        }

        String databasePath = null;
        try
        {
            databasePath = H2Database.getDatabasePath(connectionString);
        }
        catch (UnsupportedDatabaseException e)
        {
            // An unsupported database ends with exit status 0, not as an error.
            printAndExit(e.getMessage() + "%n");
        }

        if(databasePath == null) {
            printAndExit( "Database is not h2, no migration needed%n" );
        }

        if (!H2Database.needsMigration(databasePath))
        {
            printAndExit( "Database is already migrated%n" );
        }

        // An existing ".mv.db" here is an old-format file that will be replaced and kept as a
        // renamed backup. Otherwise only the ".h2.db" file exists, and a new file is created
        // beside it.
        if(new File(databasePath + ".mv.db").exists()) {
            printf( "\nDatabase file: '%s'\n\n" +
                            "Old database file will not be modified but renamed to be preserved. No changes in settings file are needed.\n",
                    databasePath + ".mv.db" );
        }
        else {
            printf( "\nOld database file: '%s'\nNew database file: '%s'\n\n" +
                            "Old database file will not be modified. No changes to settings file are needed.\n",
                    databasePath + ".h2.db", databasePath + ".mv.db" );
        }

        if (!unattended) {
            printf( "Do you want to proceed migration the database?\nAnswer uppercase YES to continue.\n" );
            String answer = new Scanner( System.in ).nextLine();
            // Only the exact uppercase "YES" continues; "yes" or an empty line aborts.
            if (!answer.equals( "YES" )) {
                printAndExit( "Aborting%n" );
            }
        }

        printf( "%nStarting migration of database%n" );

        String user = (String)database.get("user");
        String password = (String)database.get("password");

        // The export is read back into memory so it can be checked and patched before the import.
        File exportFile = exportDatabase(databasePath, user, password);
        String exportContent = readExportFile(exportFile.toPath());
        printf("Validating exported database%n");
        if(!exportContent.contains("CREATE CACHED TABLE \"PUBLIC\".\"USERS\"")) {
            // without a users table the installation still keeps its users in a separate database
            printErrorAndExit("\n" +
                    "This installed version is very old and uses a separate user database which is not supported during migration.\n" +
                    "Downgrade to version 3.14.0 of VirtServer and launch it first.\n" +
                    "That will cause the user database to migrated into main database.\n" +
                    "After that, upgrade to this version again.\n\n");
        }

        printf("Patching exported database%n");
        // replaceFirst patches only the first column definition that matches, rewriting its type
        // from BINARY to VARBINARY with the stated length.
        String patchedContent = exportContent.replaceFirst("\"DATA\" BINARY\\(1073741824\\)", "\"DATA\" VARBINARY(1000000000)");
        writeExportFile(exportFile.toPath(), patchedContent);
        // importedPath names the file that still holds the old data, which the final message tells
        // the user may be deleted.
        String importedPath = importDatabase(databasePath, user, password, exportFile);
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            // try to maintain ownership
            try {
                // importedPath is either the renamed backup or, for a fresh import, the old .h2.db
                // file; the new file takes over its owner and group.
                PosixFileAttributes oldDbPathAttrs = readPosixAttributes(importedPath);
                // Both paths are read with NOFOLLOW_LINKS, so a symbolic link's own attributes are
                // used.
                PosixFileAttributes newDbPathAttrs = readPosixAttributes(databasePath + ".mv.db");

                if (oldDbPathAttrs == null || newDbPathAttrs == null) {
                    warnOwnershipFailure(databasePath);
                }
                else {
                    String oldDbOwnerName = oldDbPathAttrs.owner().getName();
                    String oldDbGroupName = oldDbPathAttrs.group().getName();
                    String newDbOwnerName = newDbPathAttrs.owner().getName();
                    String newDbGroupName = newDbPathAttrs.group().getName();
                    Path newDbPath = new File(databasePath + ".mv.db").toPath();
                    if (!newDbOwnerName.equals(oldDbOwnerName)) {
                        printf( "Adjusting owner of newly created database file%n");
                        // Changing the owner usually needs elevated rights; the resulting
                        // IOException only produces a warning.
                        Files.getFileAttributeView(newDbPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setOwner(oldDbPathAttrs.owner());
                    }
                    if (!newDbGroupName.equals(oldDbGroupName)) {
                        printf( "Adjusting group of newly created database file%n");
                        Files.getFileAttributeView(newDbPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(oldDbPathAttrs.group());
                    }
                }
            }
            catch (IOException e)
            {
                warnOwnershipFailure(databasePath);
            }
        }

        printf( "%nOld database file '%s' can be deleted manually after successfully starting with new database%n", importedPath);

        printAndExit( "%n=== Migration finished successfully ===%n" );
    }

    /**
     * Besides returning the "-c" value, this can end the JVM: status 1 with help on a parse error,
     * status 0 for "-h". It also sets user.home for "-o" and the static unattended flag.
     */
    private static Optional<String> parseConfigPath( String[] args )
    {
        Options options = new Options();

        Option configOption = Option.builder("c").longOpt("config").desc("Specify path to configuration file").numberOfArgs(1).argName("configuration file").build();
        Option helpOption = Option.builder("h").numberOfArgs(0).longOpt("help").desc("Show help").build();
        Option userHomeOption = Option.builder("o").longOpt("overrideuserhome").desc("Override user home path").numberOfArgs(1).argName("user home").build();
        Option unattendedOption = Option.builder("u").numberOfArgs(0).longOpt("unattended").desc("Do migration without confirmation").build();

        options.addOption( configOption );
        options.addOption( helpOption );
        options.addOption( userHomeOption );
        options.addOption( unattendedOption );

        CommandLineParser parser = new DefaultParser();
        HelpFormatter helpFormatter = new HelpFormatter();

        CommandLine commandLine = null;
        try
        {
            commandLine = parser.parse(options, args);
        }
        catch (ParseException ex)
        {
            System.out.println( ex.getMessage() );
            helpFormatter.printHelp("h2-migrator", options);
            System.exit(1);
        }

        if (commandLine.hasOption( helpOption.getOpt() ))
        {
            helpFormatter.printHelp("h2-migrator", options);
            System.exit(0);
        }

        if (commandLine.hasOption( userHomeOption.getOpt() ))
        {
            System.setProperty("user.home", commandLine.getOptionValue( userHomeOption.getOpt() ));
        }

        unattended = commandLine.hasOption( unattendedOption.getOpt());

        if (commandLine.hasOption( configOption.getOpt() ))
        {
            return Optional.of(commandLine.getOptionValue(configOption.getOpt()));
        }

        return Optional.empty();
    }

    /**
     * Searches ~/.readyapi/[subDir]/file, then /etc/[subDir]/file, then falls back to the file
     * name relative to the working directory. The fallback is returned even if that file does not
     * exist. For the VirtServer entry point the order is ~/.readyapi/virt-server/virt-server.yml,
     * /etc/virt-server/virt-server.yml, then ./virt-server.yml.
     */
    private String findConfigFile(String subDir, String defaultConfigFile)
    {
        try
        {
            File result = resolveConfigFile( Paths.get(System.getProperty("user.home"), ".readyapi"), subDir, defaultConfigFile );
            if (result.exists())
            {
                return result.getCanonicalPath();
            }

            result = resolveConfigFile( Paths.get("/", "etc"), subDir, defaultConfigFile );
            if (result.exists())
            {
                return result.getCanonicalPath();
            }

            return new File(defaultConfigFile).getCanonicalPath();

        }
        catch (IOException e)
        {
            printErrorAndExit("Could not find configuration file");
        }

        // Never reached at run time because printErrorAndExit ends the JVM; the return satisfies
        // the method's type.
        return null;
    }

    /**
     * A null subDir adds no path segment, so the file sits directly under base.
     */
    private static File resolveConfigFile(Path base, String subDir, String file) {
        Path path = base;
        if (subDir != null) {
            path = path.resolve(subDir);
        }

        path = path.resolve(file);
        return path.toFile();
    }

    private File exportDatabase(String databasePath, String user, String password)
    {
        // The script is written next to the database. If databasePath has no parent directory,
        // getParent is null and the file is resolved against the working directory. deleteOnExit
        // removes it when the JVM exits, including through System.exit.
        File exportFile = new File(new File(databasePath).getParent(), "export.sql");
        exportFile.deleteOnExit();
        printf( "Exporting data from database to file%n" );

        try
        {
            // Selects the bundled jar resource "/h2-1.4.200.jar".
            String version = "1.4.200";
            List<String> args = new LinkedList<>();
            args.add("-script");
            args.add(exportFile.toString());

            addCredentials(args, user, password);

            // opened read-only, so that the old database file stays unchanged
            printf( runH2Tool(version, "org.h2.tools.Script", databasePath + ";ACCESS_MODE_DATA=r", args) );
        }
        catch (Exception e)
        {
            printErrorAndExit("Could not export database: " + e.getMessage());
        }

        return exportFile;
    }

    /**
     * A null user or password is left out entirely, while an empty string is still passed as a
     * value.
     */
    private static void addCredentials(List<String> args, String user, String password)
    {
        if(user != null) {
            args.add("-user");
            args.add(user);
        }

        if(password != null) {
            args.add("-password");
            args.add(password);
        }
    }

    private String readExportFile(Path filePath) {
        try
        {
            // The script is both read and written as UTF-8, so non-ASCII text passes through the
            // patch step unchanged.
            return Files.readString(filePath, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            printErrorAndExit("Could read read export file: " + e.getMessage());
            return null;
        }
    }

    private void writeExportFile(Path filePath, String content) {
        try
        {
            Files.writeString(filePath, content, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            printErrorAndExit("Could not write patched export file: " + e.getMessage());
        }
    }

    /**
     * Returns the path of the file that keeps the old data. That is the renamed backup when an old
     * ".mv.db" existed, otherwise the untouched ".h2.db".
     */
    private String importDatabase(String databasePath, String user, String password, File exportFile)
    {
        String importedPath = null;
        printf( "Importing data to new database%n" );

        try
        {
            String version = "2.1.214";

            List<String> args = new LinkedList<>();
            args.add("-sql");
            // quotes in the path are doubled for the SQL string literal
            args.add(String.format( "RUNSCRIPT FROM '%s' FROM_1X", exportFile.toString().replace("'", "''") ));

            addCredentials(args, user, password);

            if(new File(databasePath + ".mv.db").exists()) {
                // The import goes to a temporary name first, so the existing ".mv.db" is moved
                // only after the import succeeds. If runH2Tool throws, no file has been renamed.
                String temporaryPath = databasePath + "-" + timestampSuffix();
                printf( runH2Tool(version,"org.h2.tools.Shell", temporaryPath, args));
                // A second timestampSuffix call gives a separate random part, so the backup name
                // does not collide with the temporary name.
                importedPath = databasePath + "-backup-" + timestampSuffix() + ".mv.db";
                Files.move(Path.of(databasePath + ".mv.db"), Path.of(importedPath));
                // we created a new database file with another name, now move it to correct name
                Files.move(Path.of(temporaryPath + ".mv.db"), Path.of(databasePath + ".mv.db"));
            }
            else {
                printf( runH2Tool(version,"org.h2.tools.Shell", databasePath, args) );
                importedPath = databasePath + ".h2.db";
            }
        }
        catch (Exception e)
        {
            printErrorAndExit("Could not import database: " + e.getMessage());
        }

        return importedPath;
    }

    /**
     * A millisecond timestamp plus six random letters and digits, so names made within the same
     * millisecond still differ.
     */
    private static String timestampSuffix() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
        return dateFormat.format(new Date()) + "-" + RandomStringUtils.random(6, true, true);
    }

    private static PosixFileAttributes readPosixAttributes(String path) throws IOException {
        return Files.readAttributes(Paths.get(path), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
     }

    private void warnOwnershipFailure(String databasePath) {
        printf("Failed to check and possible adjust owner and group of newly created database file '%s'.\n" +
                "You might need to adjust owner and group manually for this file if you run into problems.\n", databasePath + ".mv.db");
    }

    /**
     * Runs mainClass with the "java" found on PATH, passing -url jdbc:h2:file:<path> followed by
     * args. stderr is merged into stdout, and the whole output is returned after the process ends.
     * A non-zero exit status throws an IOException with that output as its message.
     */
    private String runH2Tool(String version, String mainClass, String databasePath, List<String> args)
            throws IOException, InterruptedException
    {
        List<String> invocation = Stream.of(
                "java",
                "-cp",
                extractH2Jar(version),
                mainClass,
                "-url",
                "jdbc:h2:file:" + databasePath ).collect(Collectors.toList());

        invocation.addAll(args);

        ProcessBuilder builder = new ProcessBuilder(invocation);
        builder.redirectErrorStream(true);
        Process process = builder.start();

        StringBuilder result = new StringBuilder();
        // All output is read before waitFor, so the child cannot block on a full pipe while this
        // process waits for it to exit.
        try(InputStream inputStream = process.getInputStream()) {
            int c;
            while ((c = inputStream.read()) != -1)
            {
                // Each byte is cast to a char on its own, so bytes above 127 become Latin-1
                // characters instead of being decoded as UTF-8.
                result.append((char)c);
            }
        }

        if (process.waitFor() != 0) {
            throw new IOException(result.toString());
        }
        return result.toString();
    }

    /**
     * Copies the bundled "/h2-<version>.jar" resource to a temporary file that is deleted on JVM
     * exit, and returns its canonical path for the -cp argument. A missing resource ends the JVM
     * with status 1.
     */
    private String extractH2Jar(String version)
    {
        InputStream source = DatabaseMigrator.class.getResourceAsStream( "/h2-" + version + ".jar");
        if(source == null) {
            printErrorAndExit( String.format( "Could not get h2 jar version %s%n", version) );
        }

        // The resource stream is closed after copying, whether or not the copy succeeds.
        try (source) {
            final Path jarFile = Files.createTempFile("smartbear", "");
            jarFile.toFile().deleteOnExit();
            Files.copy(source, jarFile, StandardCopyOption.REPLACE_EXISTING);
            return jarFile.toFile().getCanonicalPath();
        }
        catch (IOException e)
        {
            printErrorAndExit( String.format( "Could not extract h2 jar version %s%n", version) );
        }

        return null;
    }

    /**
     * The string is used as a format pattern, so callers pass "%n" for newlines and "%" sequences
     * in it are interpreted.
     */
    private static void printf(String format, Object ... args) {
        System.out.printf(format, args);
    }

    /**
     * Ends with status 0; used both for success and for stops where nothing is to be done.
     */
    private void printAndExit(String message) {
        printf(message);
        System.exit(0);
    }

    /**
     * Writes to stderr and ends with status 1.
     */
    private static void printErrorAndExit(String message) {
        System.err.println("[ERROR] " + message);
        System.exit(1);
    }
}
