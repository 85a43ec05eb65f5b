package com.fennotix.service;

/**
 * Posted on TinyApplication.EVENT_BUS while assets download, with the percentage done.
 */
public class ProgressUpdateEvent {

    private int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
