/*
 * Cover-screen widget provider that reuses ClockWidget, sized by its cover defaults.
 */
package kr.brarivel.myclock;

public final class CoverWidget extends ClockWidget {}
