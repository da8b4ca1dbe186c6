/*
 * The main method runs a chain of transactions through the two run overloads, one after another.
 * The first transaction queries engine and object services, builds and round-trips an admin
 * report, and creates two Echo targets. The next transaction creates a Job, which is then handed
 * to runObjectNotifier outside any transaction. Each argument follows in a transaction of its own,
 * and a caught OperationFailed lets the loop go on to the next argument. The Runnable overload is
 * a thin wrapper over the Supplier one, so every body ends up inside the same anonymous
 * Transaction.
 */
package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.swbuiltin.AdminReport;
import com.lanbeto.platform.swbuiltin.AdminReportDecoder;
import com.lanbeto.platform.swbuiltin.DecodeToString;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.lanbeto.platform.swbuiltin.ObjectNotifier;
import com.lanbeto.platform.swbuiltin.ObjectServices;
import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.CommandManager;
import com.lanbeto.platform.switchadmin.CommandNotifier;
import com.lanbeto.platform.switchadmin.CommandStatus;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * Engine and object services, admin reports, and admin commands run through CommandManager;
 * each argument TARGET.COMMAND runs one command. Ends by stopping the engine with status 4.
 */
@SuppressWarnings("deprecation")
public class BuiltinsApp
{
    /** Prints each status of the commands it watches. */
    public static class Watch extends CommandNotifier
    {
        @Override
        protected void update(CommandStatus status, String commandName, String commandType,
                              InOutParameter<Command> command)
        {
            // The type and name come from the callback arguments, while the last word is read from
            // the Command held in the in-out parameter, so the two can be compared.
            System.out.println(status + " " + commandType + "." + commandName + " " + command.getValue().commandName);
        }
    }

    /** Says whether it runs in a transaction. */
    public static class Job extends ObjectNotifier
    {
        @Override
        public void inTransaction(Object o)
        {
            System.out.println("notifier in transaction " + Transaction.isActive());
        }
    }

    public static void main(String[] args)
    {
        // This line appears only if the JVM runs its shutdown hooks, which shows how the final
        // EngineServices.stop ends the process.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("hook ran")));
        run(() ->
        {
            System.out.println("node " + EngineServices.getNodeName() + " engine " + EngineServices.getEngineName()
                + " instance " + EngineServices.getEngineInstance()
                + " stopping " + EngineServices.isStopping() + " " + EngineServices.throttle() + " "
                + EngineServices.getThrottleState());
            AdminReport report = new AdminReport();
            // Concatenation evaluates left to right, so the calls run in the printed order. A
            // record is added before any header, then a two-column header is set, then a
            // one-column header, then records of two, one and two fields. Each printed value is
            // the result of that call.
            System.out.println(report.hasHeader() + " " + report.addRecord(new String[] {"x"}) + " "
                + report.setHeader(new String[] {"name", "size"}) + " " + report.setHeader(new String[] {"y"}) + " "
                + report.addRecord(new String[] {"a", "1"}) + " " + report.addRecord(new String[] {"b"}) + " "
                + report.addRecord(new String[] {"b", "2"}) + " " + report.hasRecords());
            byte[] bytes = report.getReport();
            AdminReport copy = new AdminReport();
            copy.setReport(bytes);
            // Indexing [1][1] needs the copy to hold at least two records and a second record of
            // at least two fields; otherwise an ArrayIndexOutOfBoundsException ends this
            // transaction's body.
            System.out.print(bytes[0] + " " + copy.getReportHeader().length + " " + copy.getReportData()[1][1] + "\n"
                + new AdminReportDecoder().decodeToString(bytes));
            report.reset();
            // After reset, the header flag and the byte length of the report show what an emptied
            // report serialises to.
            System.out.println("reset " + report.hasHeader() + " " + report.getReport().length);
            OutParameter<String> text = new OutParameter<String>();
            DecodeToString.decodeAny(new Any("anything"), text);
            System.out.println("any " + text.getValue());
            String name = ObjectServices.objectToString(report);
            // Converts the report to its string form and back, then tests whether the result
            // equals the original object.
            System.out.println("same " + ObjectServices.stringToObject(name).equals(report));
            // Creates the two admin targets that later arguments such as echo.echo or closed.echo
            // can name; Echo.audit refuses the one named closed.
            new Echo("echo");
            new Echo("closed");
        });
        // The expression lambda fits both overloads. Java prefers the Supplier one because it
        // returns a value, so the Job created in that transaction comes back to be run as an
        // object notifier.
        ObjectServices.runObjectNotifier(run(() -> new Job()));
        for (String a : args)
        {
            run(() ->
            {
                try
                {
                    // Splits at the first dot, so closed.echo gives dot 6, target "closed" and
                    // command "echo". An argument without a dot gives -1, and substring(0, -1)
                    // then throws StringIndexOutOfBoundsException, which the catch does not
                    // handle.
                    int dot = a.indexOf('.');
                    Command c = new CommandManager().getCommand(a.substring(0, dot), a.substring(dot + 1), new Watch());
                    System.out.print(a + " gave " + c.targetName + "." + c.commandName + "\n");
                }
                catch (OperationFailed e)
                {
                    // Prefers the exception's reason field and falls back to the message when
                    // reason is null.
                    System.out.println(a + " failed: " + (e.reason != null ? e.reason : e.getMessage()));
                }
            });
        }
        EngineServices.stop(4);
        // Prints only if EngineServices.stop returns to its caller.
        System.out.println("not reached");
    }

    /**
     * The result travels through a one-element array because a local captured by the anonymous
     * Transaction must be effectively final; the array reference stays fixed while its slot is
     * written. The method returns null if the body returns null or never runs.
     */
    private static Job run(java.util.function.Supplier<Job> body)
    {
        Job[] job = new Job[1];
        new Transaction()
        {
            @Override
            protected void run()
            {
                job[0] = body.get();
            }
        }.execute();
        return job[0];
    }

    private static void run(Runnable body)
    {
        // Returning null makes this block lambda incompatible with Runnable, so it binds to the
        // Supplier overload instead of calling this method again.
        run(() ->
        {
            body.run();
            return null;
        });
    }
}
