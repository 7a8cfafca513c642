/*
 * EventBus message that DownloadDatabase posts, with changed set to true, after download rows
 * change.
 */
package com.valrorel.model;

public class ContentsChangedEvent {
    public final boolean changed;

    public ContentsChangedEvent(boolean changed) {
        this.changed = changed;
    }
}
