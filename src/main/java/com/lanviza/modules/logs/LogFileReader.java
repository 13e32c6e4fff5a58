package com.lanviza.modules.logs;

/* Contract skeleton: its area fills the bodies. */
public class LogFileReader extends LogReader {

    public LogFileReader(LogReaderCallback callback) {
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
