package com.lanbeto.platform.logging;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Service;
import com.lanbeto.platform.event.Severity;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * This class is a Handler for Java using the JDK logging, that forwards
 * log records to the event service.
 */
public class Handler extends java.util.logging.Handler {
    /**
     * A single event service per handler, passed as both the target and an argument of sendEvent.
     */
    private Service m_eventService = new Service();
        
    public Handler( ) {
        // Accepts every level, leaving filtering to the loggers.
        this.setLevel( Level.ALL );
    }

    @Override
    public void publish(LogRecord record) {
        // Use the simple formatter to generate the message.
        SimpleFormatter sf = new SimpleFormatter();
        final String message = sf.format(record);
         
        // Take the logging event level and map them to the existing
        // severity that the binary event services uses
        final int levelValue = record.getLevel().intValue();        
        Severity severity;
        // SEVERE maps to Error and WARNING to Warning; INFO and CONFIG both map to Info. FINE
        // (500) and lower map to Debug.
        if ( levelValue >= Level.SEVERE.intValue() ) {
            severity = Severity.Error;
        } else if ( levelValue >= Level.WARNING.intValue() ) {
            severity = Severity.Warning;
        } else if ( levelValue >= Level.INFO.intValue() ) {
            severity = Severity.Info;
        } else if ( levelValue >= Level.CONFIG.intValue() ) {
            severity = Severity.Info;
        } else {
            severity = Severity.Debug;
        }
        // The event id is the severity ordinal, so reordering Severity changes the ids sent.
        final int eventId = severity.ordinal();
        
        // Joins the caller's transaction when one is active; otherwise the event is sent in its
        // own transaction.
        if (Transaction.isActive()) {
            m_eventService.sendEvent("handler", eventId, m_eventService,
                                    new String [] { message });  
        } else {
            new Transaction() {
                public void run() throws Rollback {
                    m_eventService.sendEvent("handler", eventId, m_eventService,
                                new String [] { message });  
                }
                
            }.execute();
        }
    }

    @Override
    public void flush() {
        // We send events always so there nothing to do here
    }

    @Override
    public void close()
        throws SecurityException {
        // There is really nothing we can do here.
    }

}
