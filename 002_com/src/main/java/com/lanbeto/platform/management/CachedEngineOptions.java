/*
 * Parses an engine options file under a home directory into two collections: deploy options keyed
 * by name, and a set of JVM options split out of any "jvmoptions" entries. The home constructor
 * reads the file before applying defaults, because the default "-ea" is added only when no
 * assertion switch was read. The no-argument constructor skips the file, so its JVM set holds just
 * "-ea". Both getters return the live internal collections, so callers see and can change what the
 * parser filled.
 */
package com.lanbeto.platform.management;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedEngineOptions
{
    private final static Logger LOGGER = LoggerFactory.getLogger(CachedEngineOptions.class);
    /**
     * Later lines with the same name overwrite earlier ones, so the last value in the file wins.
     */
    private final HashMap<String, String> m_deployOptions = new HashMap<>();
    /**
     * A set, so a JVM option repeated across lines or within one line is kept once.
     */
    private final HashSet<String> m_jvmOptions = new HashSet<>();
    private final String m_home;
    /**
     * Set by addJVMOptions and read by setDefaults, so the file must be parsed before setDefaults
     * runs.
     */
    private boolean m_assertionsOptionSeen = false;

    public CachedEngineOptions()
    {
        m_home = null;
        setDefaults();
    }

    public CachedEngineOptions(String home)
    {
        m_home = home;
        readOptionsFile();
        setDefaults();
    }

    public Map<String, String> getDeployOptions()
    {
        return m_deployOptions;
    }

    public Set<String> getJVMOptions()
    {
        return m_jvmOptions;
    }

    private void setDefaults()
    {
        // By default we enable assertions for the JVM unless an assertions
        // option was seen.
        if (!m_assertionsOptionSeen)
        {
            m_jvmOptions.add("-ea");
        }
    }

    private void readOptionsFile()
    {
        OptionsFile optionsFile = new OptionsFile(m_home);
        for (String line : optionsFile.getLines())
        {
            // Splits at the first "=", so a value may itself contain "=".
            int index = line.indexOf("=");
            if (index == -1)
            {
                LOGGER.warn("Unrecognized option {} in {}",
                                line, optionsFile.getOptionsFilePath(m_home));
                continue;
            }

            String optionName = line.substring(0, index).trim();
            // Catches "name=" with nothing after the sign; "name= " passes this test and yields an
            // empty value after trimming.
            if (++index == line.length())
            {
                LOGGER.warn("option {} requireds value in {}",
                                line, optionsFile.getOptionsFilePath(m_home));
                continue;
            }
            String value = line.substring(index).trim();
            // One leading and one trailing quote are stripped separately, so "\"-Xmx1g\"" becomes
            // -Xmx1g and a lone quote becomes an empty value.
            if (value.startsWith("\""))
            {
                value = value.substring(1);
            }
            if (value.endsWith("\""))
            {
                value = value.substring(0, value.length()-1);
            }

            switch (optionName) {
            case "buildtype":
            case "debug":
            case "nodecleanup":
            case "nodedebug":
            case "nodedebugfilter":
            case "remotedebug":
            case "remotedebugport":
            case "schedulerpolicy":
            case "shutdowntimeoutseconds":
                m_deployOptions.put(optionName, value);
                break;
            case "jvmoptions":
                addJVMOptions(value);
                break;
            case "adminport":
            case "detach":
            case "discoveryport":
            case "discoveryhosts":
            case "discoverytimeout":
            case "displayversion":
            case "enginename":
            case "exitonfailure":
            case "hostname":
            case "ignoreoptionsfile":
            case "keepaliveseconds":
            case "password":
            case "prefix":
            case "reset":
            case "servicename":
            case "suspend":
            case "username":
            default:
                // Other options are ignored without logging.
            }
        }
    }

    private void addJVMOptions(String jvmOptions)
    {
        // Splits on single spaces, so "-Xmx1g  -da" gives "-Xmx1g", "" and "-da"; the empty piece
        // is skipped, and "-da" marks assertions as seen, so no "-ea" default follows.
        for (String vmOption : jvmOptions.split(" "))
        {
            if (vmOption.isEmpty())
            {
                continue;
            }
            // A prefix match, so forms with a suffix such as "-ea:" followed by a package also
            // count as an assertion switch.
            if (vmOption.startsWith("-ea") || vmOption.startsWith("-da")
                    || vmOption.startsWith("-enableassertions")
                    || vmOption.startsWith("-disableassertions"))
            {
                m_assertionsOptionSeen = true;
            }
            m_jvmOptions.add(vmOption);
        }
    }
}
