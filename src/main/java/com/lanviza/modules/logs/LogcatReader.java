package com.lanviza.modules.logs;

/* Contract skeleton: its area fills the bodies. */
public class LogcatReader extends LogReader {

    public LogcatReader(LogReaderCallback callback) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
