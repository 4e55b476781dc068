/*
 * ReportEvent with no fields of its own; report logs only action.
 */
package com.elmevia.report.event;

public final class MainPageEvent extends ReportEvent {
}
