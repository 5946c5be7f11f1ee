/*
 * Delegate for recorder start by pid and name, stop and exit.
 */
package com.duowan.asc;

public interface IScreenRecorderContext {

    int start(int pid, String name);

    int stop();

    void exit(int status);
}
