/*
 * Stand-in for the MjSip stack's org.zoolu.tools.TimerListener, which no registry serves.
 */
package org.zoolu.tools;

public interface TimerListener {
	void onTimeout(Timer t);
}
