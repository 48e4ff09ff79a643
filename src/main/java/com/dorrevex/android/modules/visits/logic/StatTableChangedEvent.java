/*
 * Carries no fields, so its type alone is what a receiver can act on.
 */
package com.dorrevex.android.modules.visits.logic;

public class StatTableChangedEvent {
}
