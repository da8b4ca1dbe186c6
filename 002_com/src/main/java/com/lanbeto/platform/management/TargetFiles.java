package com.lanbeto.platform.management;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Class used for retrieving target files
 * that need to be packaged up for transfer to a node.
 */
class TargetFiles
{
    TargetFiles(GlobalContext context)
    {
        m_context = context;
        m_output = context.getOutputHandler();
        m_options = context.getOptions();
    }


    /**
     * @return an ArrayList containing the {@link DataResource}'s that make up the target files
     * or null if not set
     */
    ArrayList<Utils.DataResource> getFiles()
    {
        // A copy is returned so callers cannot change the loaded list. Null means loading was
        // skipped.
        if (m_targetFiles == null)
        {
            return null;
        }
        return new ArrayList<>(m_targetFiles);
    }

    /**
     * @return true if no target related files file have been loaded
     */
    boolean isEmpty()
    {
        if (m_targetFiles == null)
        {
            return true;
        }
        return m_targetFiles.isEmpty();
    }

    /*
     * Load all target specific files.
     */
    void loadTargetFiles()
    {
        // A detached run without target copying leaves the list null. getFiles then returns null
        // and isEmpty returns true.
        if (m_options.getDetach() && !m_options.getCopyTarget())
        {
            m_output.debugPrint("Not sending target to node [" + m_options.getTarget() + "]");
            return;
        }

        // initialize the target files list
        m_targetFiles = new ArrayList<>();

        //
        // The target file.
        //
        Utils.DataResource dr = loadTarget();
        // Some targets are not sent to the node.  When this occurs,
        // dr will be null.
        if (dr != null)
        {
            Utils.stripPath(dr);
            m_targetFiles.add(dr);
            m_output.debugPrint("Loaded target [" + dr.fileName + "]");
        }

        dr = loadEffectiveTarget();
        // Some targets are not sent to the node.  When this occurs,
        // dr will be null.
        if (dr != null)
        {
            Utils.stripPath(dr);
            m_targetFiles.add(dr);
            m_output.debugPrint("Loaded effective target [" + dr.fileName + "]");
        }

        //
        // Product full path deploy files.
        //
        ArrayList<String> productDeployFiles = m_options.getProductFullPathDeployFiles();
        Path root = m_options.getRootPath();
        if (productDeployFiles != null)
        {
            for (String fileName : productDeployFiles)
            {
                // Relative paths are resolved against the root path.
                Path path = Paths.get(fileName);

                if (!path.isAbsolute())
                {
                    // A relative name is resolved against the root path, so root /opt/app and
                    // lib/x.jar give /opt/app/lib/x.jar. The entry still keeps the name as given.
                    path = Paths.get(root.toString(), path.toString());
                }
                dr = Utils.loadFile(m_context, fileName, path.toFile(), false);
                m_targetFiles.add(dr);
                m_output.debugPrint("Loaded deploy file [" + dr.fileName + "]");
            }
        }

        //
        // Product strip path deploy files.
        //
        productDeployFiles = m_options.getProductStripPathDeployFiles();
        if (productDeployFiles != null)
        {
            for (String fileName : productDeployFiles)
            {
                // Unlike full path files, these are read relative to the working directory, and
                // only the base name is sent.
                dr = Utils.loadFile(m_context, fileName, new File(fileName), false);
                Utils.stripPath(dr);
                m_targetFiles.add(dr);
                m_output.debugPrint("Loaded deploy file [" + dr.fileName + "]");
            }
        }
    }

    /**
     * Encode the target files into a buffer.
     * <p>
     * This must be called after loadTargetFiles()
     */
    ByteBuffer encodeTargetFiles()
    {
        // Callers must load the files first and have at least one. m_targetFiles is still null
        // when loading was skipped for a detached run.
        assert !m_targetFiles.isEmpty();

        // Calculate length of buffer.
        int bufferLength = 0;
        for (Utils.DataResource dr : m_targetFiles)
        {
            // Each entry is an 8-byte name length, the name bytes, an 8-byte data length, then the
            // data. A 5-character name with 100 bytes of data takes 8+5+8+100 = 121 bytes.
            bufferLength += 8;
            bufferLength += dr.fileName.getBytes().length;
            bufferLength += 8;
            bufferLength += dr.data.length;
        }
        assert bufferLength != 0;

        // Create buffer.
        byte[] bytes = new byte[bufferLength];
        // A wrapped buffer is big-endian, so each length is written most significant byte first.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

        // Populate buffer.
        for (Utils.DataResource dr : m_targetFiles)
        {
            byte[] name = dr.fileName.getBytes();
            byteBuffer.putLong(name.length);
            byteBuffer.put(name);
            byteBuffer.putLong(dr.data.length);
            byteBuffer.put(dr.data);
        }

        // The position is left at the end of the written data, and the full encoding is in the
        // backing array.
        return byteBuffer;
    }

    /*
     * Load the appropriate target for the command.
     */
    private Utils.DataResource loadTarget()
    {
        Utils.DataResource dr;
        String target = m_options.getTarget();
        boolean isArchiveTarget = m_options.isArchiveTarget(target);

        //
        // Targets already in the deploy tool classpath are not sent.  This
        // doesn't apply to jar targets.
        if(!target.endsWith(".jar") && Utils.resourceInClassPath(target))
        {
            m_output.debugPrint("Skipping loadTarget, " + target + " is in the deploy tool classpath");
            return null;
        }
        else if (!isArchiveTarget)
        {
            m_output.debugPrint("Target is a class [" + m_options.getTarget() + "] - will be resolved from node's classpath.");
            return null;
        }

        // Only archive targets not found in the classpath reach this point, so a missing file is
        // fatal here.
        dr = Utils.loadResource(m_context, target);
        if (dr == null && isArchiveTarget)
        {
            m_output.die("Failed to find requested target [" + m_options.getTarget() + "].");
        }

        return dr;
    }

    /*
     * Load the appropriate effective target for the command.
     */
    private Utils.DataResource loadEffectiveTarget()
    {
        Utils.DataResource dr;
        String effectiveTarget = m_options.getEffectiveTarget();

        // if the effective target is the same as the target, then return null
        if (effectiveTarget.equals(m_options.getTarget()))
        {
            return null;
        }

        // An effective target that differs from the target must be an archive.
        assert m_options.isArchiveTarget(effectiveTarget) : (effectiveTarget);

        //
        // Effective targets already in the deploy tool classpath are not
        // sent.  This doesn't apply to jar targets.
        //
        if(!effectiveTarget.endsWith(".jar") && Utils.resourceInClassPath(effectiveTarget))
        {
            m_output.debugPrint("Skipping loadEffectiveTarget, " + effectiveTarget + " is in the deploy tool classpath");
            return null;
        }

        // load the effective target
        dr = Utils.loadResource(m_context, effectiveTarget);
        if (dr == null)
        {
            m_output.die("Failed to find requested target [" + effectiveTarget + "].");
        }

        return dr;
    }

    // Services provided via context
    private final GlobalContext m_context;
    private final Output m_output;
    private final Options m_options;

    // ArrayList of target file DataResource objects
    private ArrayList<Utils.DataResource> m_targetFiles;
}
