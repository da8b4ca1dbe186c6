package com.lanbeto.platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Callbacks for handling a stream version mismatch for a given class.
 */
public interface ObjectMismatchTrigger {
    /**
     * Trigger which is invoked before an object's data is written into the stream.
     *
     * @param streamClz write stream class information
     * @param outStream The output stream.
     * @throws IOException May be thrown if data streaming should be interrupted
     */
    public void writeObjectToStream(ManagedObjectStreamClass streamClz,
                                    ObjectOutputStream outStream) throws IOException;

    /**
     * Trigger which is invoked when an object's data is read from a stream.
     *
     * @param streamClz read stream class information
     * @param inStream The input stream.
     * @throws IOException May be thrown if data unstreaming should be stopped
     */
    public void readObjectFromStream(ManagedObjectStreamClass streamClz,
                                     ObjectInputStream inStream) throws IOException;
}
