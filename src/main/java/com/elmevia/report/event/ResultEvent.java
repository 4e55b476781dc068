/*
 * ReportEvent that also logs uploadState and videoDuration, both public fields.
 */
package com.elmevia.report.event;

public final class ResultEvent extends ReportEvent {
    public byte uploadState;
    public int videoDuration;
}
