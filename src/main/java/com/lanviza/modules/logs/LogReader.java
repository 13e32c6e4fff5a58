package com.lanviza.modules.logs;

/* Contract skeleton: its area fills the bodies. */
public abstract class LogReader {

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();
}
