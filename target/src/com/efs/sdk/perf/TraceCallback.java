package com.efs.sdk.perf;

/**
 * TraceReporter drives this: onStatus once per reporter, onTrace per late beat, trigger after a
 * stack is sent.
 */
public interface TraceCallback {

    void trigger();

    void onTrace(Object data);

    void onStatus(boolean status);
}
