/*
 * Expands a leading '~' in a filesystem path to a home directory. On Windows, only the current
 * user's home replaces the '~'. Elsewhere, "~/" becomes the current user's home, and "~name" is
 * expanded by letting sh resolve it. Expansion failures are logged and the path is returned
 * unchanged.
 */
package com.welvitro.dbutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathExpander
{
    private static final Logger log = LoggerFactory.getLogger(PathExpander.class);

    public static String expand(String path)
    {
        // On Windows only a leading '~' is replaced by the user home
        if (SystemUtils.IS_OS_WINDOWS)
        {
            // Backslashes are turned into slashes first because a backslash in a replaceFirst
            // replacement string acts as an escape. "~/db" becomes, for example,
            // "C:/Users/ann/db".
            return path.replaceFirst("^~", System.getProperty("user.home").replace("\\", "/"));
        }

        // Only "~/" is handled here. "~bob/db" is left for expandNamedHome, and paths without a
        // leading '~' pass through unchanged.
        path = path.replaceFirst("^~/", System.getProperty("user.home") + "/");
        return expandNamedHome(path);
    }

    private static String expandNamedHome(String path)
    {
        try
        {
            // For "~bob/db/virt" this matches "~bob", the part up to the first '/'.
            Matcher userHomeMatcher = Pattern.compile("^~[^/]+").matcher(path);
            // only plain user names are handed to the shell
            if (userHomeMatcher.find() && userHomeMatcher.group(0).matches("~[\\w.@-]+"))
            {
                String match = userHomeMatcher.group(0);
                // The shell expands "~bob" before ls runs, and "ls -d" prints the directory name
                // itself instead of listing its contents. The first output line is taken as the
                // home.
                String cmd = "ls -d " + match;
                Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
                String home;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    home = reader.readLine();
                }
                // The exit status is not consulted; only whether a line was printed decides the
                // result.
                process.waitFor();
                if (home != null)
                {
                    // String.replace substitutes every occurrence of the matched text, not only
                    // the leading one.
                    path = path.replace(match, home);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            log.warn("Could not expand ~ in path {}", path, e);
        }
        return path;
    }
}
