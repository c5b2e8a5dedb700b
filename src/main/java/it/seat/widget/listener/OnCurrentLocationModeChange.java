/*
 * Callback that receives one flag for a mode change: true when enabled.
 */
package it.seat.widget.listener;

public interface OnCurrentLocationModeChange {
    public void onModeChanged(boolean enabled);
}
