package com.lanbeto.platform.annotation;

import com.lanbeto.platform.Transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to make a method asynchronous.
 * <p>
 * When a method annotated {@code Asynchronous} is invoked,
 * generated code places the invocation on a bounded queue and returns
 * immediately to the caller with a dummy value.
 * Transaction processing threads then pull requests from the queue
 * asynchronously and perform the original work of the method.
 * However, all invocations of an asynchronous method on a single object
 * execute serially.
 * That is, if invocations {@code m1}, {@code m2}, {@code m3} of an
 * asynchronous method {@code foo} are invoked on the same object,
 * {@code foo()} is invoked once for {@code m1}, once for {@code m2},
 * and once for {@code m3}, in sequence.
 * Note that this serialization only applies to a single object.
 * If {@code foo()} is invoked for objects {@code oa} and {@code ob},
 * each of those object's instances of {@code foo} will execute
 * independently, in separate threads.
 * It is illegal to mark a singleton or static method asynchronous.
 * </p>
 * <p>
 * If the method calls other transactional methods,
 * it is important to understand that it is the generated code for
 * the asynchronous method that creates the transaction.
 * The cost of this transaction and the transactional cost of the
 * called methods are amortized over multiple invocations of the
 * asynchronous method.<br> Consider a method {@code A.foo1()} that
 * is declared {@code Asynchronous}.
 * Assume it calls a non-asynchronous method {@code B.foo2()} which
 * it calls precisely once.
 * If {@code foo1} is called five times before the thread executing
 * foo1 can begin, the work actually looks like this:
 * </p>
 * <ol>
 *   <li>A transaction is created.
 *   <li>The code for {@code A.foo1} is executed.
 *   <li>The code for {@code B.foo2} is executed.
 *   <li>The code for {@code A.foo1} is executed again.
 *   <li>The code for {@code B.foo2} is executed again.
 *   <li>{@code A.foo1} and {@code B.foo2} are executed three more
 *   times each.
 *   <li>The transaction is committed.
 * </ol>
 * <p>
 * If {@code B.foo2} was also {@code Asynchronous}, a separate
 * transaction would be created for it.
 * The transaction created for {@code A.foo1} would become the
 * subtransaction of the {@code B.foo2} transaction.
 * </p>
 * <p>
 * The impact on a classloader environment is that each
 * {@code Asynchronous} method generates a private class to implement
 * the asynchronous request which has no instance variables.
 * If the class has a very large number of {@code Asynchronous} methods,
 * this can produce more woven classes than expected.
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target({ElementType.METHOD})
public @interface Asynchronous
{
    /**
     * Isolation level of transaction for method.
     *
     * @see Transaction.IsolationLevel
     */
    Transaction.IsolationLevel isolationLevel() 
        default Transaction.IsolationLevel.SERIALIZABLE;
}
