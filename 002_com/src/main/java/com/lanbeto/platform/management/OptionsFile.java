package com.lanbeto.platform.management;

import com.tibco.ep.dtm.logging.LoggingHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionsFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsFile.class);

    static final String USER_OPTIONS_FILE_NAME = "options";
    static final String USER_OPTIONS_FILE_DIRECTORY = ".dtm";
    static final String USER_OPTIONS_FILE_COMMENT = "#";

    private ArrayList<String> m_lines = new ArrayList<String>();

    public OptionsFile(String home) {
        readFile(home);
    }

    /**
     * Get the path to the options file
     *
     * @param home the home directory
     * @return the path
     */
    public String getOptionsFilePath (String home) {
        // For home "/home/u" on Unix this is "/home/u/.dtm/options".
        return home + File.separatorChar + USER_OPTIONS_FILE_DIRECTORY + File.separatorChar + USER_OPTIONS_FILE_NAME;
    }

    /**
     * Get all lines from the options file
     *
     * @return a list of Strings, one for each line in the file
     */
    public List<String> getLines () {
        // This is the stored list itself, so changes made by the caller alter it.
        return m_lines;
    }

    /**
     * Read the options file (if it exists) and store all lines which
     * are not empty and which do not start with an # (comment) character.
     */
    private void readFile (String home) {
        // A missing file leaves the list empty and logs nothing.
        try (BufferedReader reader = new BufferedReader(new FileReader(getOptionsFilePath(home)))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                line = line.trim();
                // Lines are trimmed first, so indented "#" lines and whitespace-only lines are
                // skipped; a "#" after other text stays part of the line.
                if (line.startsWith(USER_OPTIONS_FILE_COMMENT) || line.length() == 0) {
                    continue;
                }
                m_lines.add(line);
            }
        } catch (FileNotFoundException ex) {
            // Options file isn't required
        } catch (IOException ex) {
            // Any other read error is only logged; lines read before it stay in the list.
            LoggingHelpers.warn(LOGGER, ex);
        }
    }
}
