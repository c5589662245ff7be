/*
 * Callback a list source uses to report keyed item changes by event code, Firestore errors and
 * refreshes.
 */
package com.elvivex.veganizeit.base;

import com.google.firebase.firestore.FirebaseFirestoreException;

public interface ItemCallback<T> {
    // event: 0 added, 1 modified, 2 removed, 3 moved
    void onItemEvent(int event, String key, T data, int index, int oldIndex);
    void onError(FirebaseFirestoreException e);
    void onRefresh();
}
