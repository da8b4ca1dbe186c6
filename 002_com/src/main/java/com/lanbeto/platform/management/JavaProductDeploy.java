package com.lanbeto.platform.management;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The plain Java product: a class or a JAR target, no extra files, no application options of its
 * own. Named by deploy.product.class.name in fluency.properties.
 */
public class JavaProductDeploy extends ProductDeploy {
    @Override
    public String detatchedArchiveTargetUsageMessage() {
        return Constants.UsageDetachedJarTarget;
    }

    @Override
    public boolean isArchiveTarget(String path) {
        // Options itself treats .jar names as archives
        return false;
    }

    @Override
    public void misplacedApplicationParameterAudit(String allTarget, String applicationName) {
    }

    @Override
    public void processApplicationParameters(String application, ArrayList<String> applicationOptionList) {
    }

    @Override
    public ArrayList<String> getFullPathTargetFileList() {
        return new ArrayList<>();
    }

    @Override
    public Path getRootPath() {
        return Paths.get(System.getProperty("user.dir"));
    }

    @Override
    public ArrayList<String> getStripPathTargetFileList() {
        return new ArrayList<>();
    }

    @Override
    public boolean getCopyTargetDefault() {
        return false;
    }

    @Override
    public boolean skipMain(String mainClassName) {
        return false;
    }

    @Override
    public List<String> getEngineExternalClassPath(String applicationName) {
        return new ArrayList<>();
    }

    @Override
    public List<String> mergeVMProperties(String engineName, List<String> javaOptions) {
        return javaOptions;
    }
}
