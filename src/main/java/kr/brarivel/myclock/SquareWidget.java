/*
 * Square widget provider that reuses all ClockWidget behaviour unchanged.
 */
package kr.brarivel.myclock;

public class SquareWidget extends ClockWidget {}
