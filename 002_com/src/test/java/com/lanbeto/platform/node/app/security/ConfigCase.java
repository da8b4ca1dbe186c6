/*
 * A TestCase whose setup registers a Recorder notifier for the "Part" group kind. Its start then
 * drives a ConfigLoader through finding, loading, activating, exporting, deactivating and removing
 * one configuration file, printing each Result and the version's active state along the way. It
 * ends by decoding a one-record AdminReport with PluginUtils. validateResults checks nothing and
 * returns Pass.
 */
package com.lanbeto.platform.node.app.security;

import java.nio.charset.StandardCharsets;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.node.app.config.Recorder;
import com.lanbeto.platform.swbuiltin.AdminReport;
import com.lanbeto.platform.switchconfig.GroupKind;
import com.lanbeto.platform.switchconfig.Notifier;
import com.lanbeto.platform.switchconfig.Version;
import com.lanbeto.test.swunittest.ConfigLoader;
import com.lanbeto.test.swunittest.PluginUtils;
import com.lanbeto.test.unittest.Result;
import com.lanbeto.test.unittest.TestCase;

/**
 * A test case that finds, loads, activates, exports, deactivates and removes a configuration
 * file through test.swunittest.ConfigLoader (a Recorder notifier prints the callbacks), and
 * decodes an admin report with PluginUtils.
 */
public class ConfigCase extends TestCase
{
    private static final String DIR = "target/test-classes/config/framework";

    @Override
    public Result setup()
    {
        // Registered in setup, before start loads anything, so the Recorder sees every callback.
        new GroupKind("Part").registerNotifier(new InOutParameter<Notifier>(new Recorder()));
        return Result.Pass;
    }

    @Override
    public Result start()
    {
        ConfigLoader loader = new ConfigLoader();
        loader.setApplicationList(new String[] {"framework"});
        loader.addConfigFile(DIR + "/part-1.conf");
        OutParameter<String> path = new OutParameter<String>();
        // The directory is looked up by application and file name, and the load below joins it
        // with "part-1.conf".
        loader.getConfigDirectoryPath("framework", "part-1", path);
        System.out.println("directory " + path.getValue());
        OutParameter<Version> version = new OutParameter<Version>();
        OutParameter<String> message = new OutParameter<String>();
        OutParameter<String> data = new OutParameter<String>();
        // v comes from the out parameter only when the load returns Pass.
        Version v = loader.load(path.getValue() + "/part-1.conf", version, message) == Result.Pass ? version.getValue() : null;
        // The second load uses a missing file and reuses version and message. Its message is
        // expected to begin with "cannot read" followed by the path.
        System.out.println("loaded " + v.versionId + " " + v.isActive() + " " + loader.load(DIR + "/none.conf", version, message)
                           + " " + message.getValue().startsWith("cannot read " + DIR + "/none.conf"));
        // Each step prints its Result next to isActive, so activation and deactivation show up as
        // a change in that flag.
        System.out.println("activate " + loader.activate(v, message) + " " + v.isActive());
        // Newlines become spaces so the exported data fits on one output line.
        System.out.println("export " + loader.exportData(v, data, message) + " " + data.getValue().replace('\n', ' '));
        System.out.println("deactivate " + loader.deactivate(v, message) + " " + v.isActive());
        System.out.println("remove " + loader.remove(v, message));
        AdminReport report = new AdminReport();
        report.setHeader(new String[] {"name", "size"});
        report.addRecord(new String[] {"a", "1"});
        // ISO-8859-1 maps each byte to exactly one char, so the report bytes reach decodeToString
        // unchanged.
        System.out.print(new PluginUtils().decodeToString(new String(report.getReport(), StandardCharsets.ISO_8859_1)));
        return Result.Pass;
    }

    @Override
    public Result validateResults()
    {
        return Result.Pass;
    }
}
