// Stand-in for the subscriptions SDK's permission: only whether it is active.
package com.qonversion.android.sdk.dto;

/**
 * Holds only whether it is active, with no ids, dates or renew state.
 */
public final class QPermission {
    private final boolean active;

    public QPermission(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
