/*
 * Keeps one flat list of Firestore document snapshots for a query that is read in pages of
 * pageSize, each page held open by its own snapshot listener. Each page's change indices are
 * shifted by the offset stored for its query, pageNumber * pageSize, so every page writes into the
 * shared documents list at its own range. Each snapshot first calls onDataChanged and then reports
 * every document change with a code from 0 to 3 to the PagedQueryListener. Only the newest page
 * sets the cursor and hasMore, and restart attaches the page after that cursor; stop removes every
 * listener.
 */
package com.elvivex.veganizeit.base;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged loading for Firestore documents only.
 */
public class PagedQueryList<T> implements EventListener<QuerySnapshot> {

    private Query query;
    private int pageSize;
    private Map<Query, ListenerRegistration> registrations;
    /**
     * Last document of the newest page's first snapshot; the next page starts after it.
     */
    private DocumentSnapshot cursor;
    private boolean hasMore;
    private Class<T> type;
    private int pageNumber;
    private boolean initialized;
    private PagedQueryListener listener;
    private List<DocumentSnapshot> documents = new ArrayList<>();
    /**
     * Index offset of each page query within documents, looked up by the snapshot's query.
     */
    private Map<Query, Integer> offsets;

    public PagedQueryList(Query query, int pageSize, Class<T> type) {
        this.pageSize = pageSize;
        this.query = query;
        registrations = new HashMap<>();
        offsets = new HashMap<>();
        hasMore = false;
        initialized = false;
        this.type = type;
        listen();
    }

    private void onAdded(DocumentChange event, Query original) {
        if (event != null) {
            int offset = offsets.get(original);
            // Past the end of the list the document is appended, otherwise inserted. Example: on
            // the page with offset 20, newIndex 0 while 20 documents are held gives 20 > 19, so it
            // is appended at index 20.
            if(event.getNewIndex() + offset > documents.size() - 1) {
                // add to end
                documents.add(event.getDocument());
            } else {
                // insert
                documents.add(event.getNewIndex() + offset, event.getDocument());
            }

            notifyChange(0, event.getDocument(), event.getNewIndex() + offset, -1);
        }
    }

    private void attachNextPage(Query query) {
        // Construct a new query starting after this document,
        // get the next few items.
        if(cursor != null) {
            // Example with pageSize 10: the first call gives pageNumber 1 and offset 10, the
            // second gives offset 20. The new page is built from the query passed in, not the
            // stored one.
            pageNumber++;
            Query next = query.startAfter(cursor).limit(pageSize);
            offsets.put(next, pageNumber * pageSize);
            // Cleared so that the new page's first snapshot sets the next cursor and decides
            // hasMore.
            hasMore = false;
            initialized = false;

            // Attach the next page
            if(registrations == null) {
                registrations = new HashMap<>();
            }

            registrations.put(next, next.addSnapshotListener(this));
        }
    }

    private void onRemoved(DocumentChange event, Query original) {
        if (event != null) {
            int offset = offsets.get(original);
            // Removes by the page-shifted old index; the listener gets code 2 with newIndex -1.
            documents.remove(event.getOldIndex() + offset);
            notifyChange(2, event.getDocument(), -1, event.getOldIndex() + offset);
        }
    }

    private void onModified(DocumentChange event, Query original) {
        if (event != null) {
            int offset = offsets.get(original);
            // An unchanged index means the data changed in place (code 1); otherwise the document
            // is taken out and put back at its new shifted index (code 3).
            if (event.getOldIndex() == event.getNewIndex()) {
                // data is in same position
                documents.set(event.getNewIndex() + offset, event.getDocument());
                notifyChange(1, event.getDocument(), event.getNewIndex() + offset, event.getOldIndex() + offset);
            } else {
                // data is moved to new position
                documents.remove(event.getOldIndex() + offset);
                documents.add(event.getNewIndex() + offset, event.getDocument());
                notifyChange(3, event.getDocument(), event.getNewIndex() + offset, event.getOldIndex() + offset);
            }
        }
    }

    private void listen() {
        Query page;
        if(pageSize != -1) {
            page = query.limit(pageSize);
        } else {
            page = query;
        }

        // The first page gets offset 0, since pageNumber is still 0 here; pageSize -1 reads the
        // query without a limit.
        offsets.put(page, pageNumber * pageSize);
        pageNumber = 0;

        registrations.put(page, page.addSnapshotListener(this));
    }

    public T getItemByKey(String key) {
        // Linear scan by document ID; the first match is converted to type, and null means no held
        // document has that ID.
        for(DocumentSnapshot document : documents) {
            if(document.getId().equals(key)) {
                return document.toObject(type);
            }
        }
        return null;
    }

    public void stop() {
        if(registrations != null) {
            // Every page listener is removed; the documents list itself is kept.
            for(Query query : registrations.keySet()) {
                registrations.get(query).remove();
            }

            registrations.clear();
            registrations = null;
        }
    }

    protected void notifyChange(int event, DocumentSnapshot document, int newIndex, int oldIndex) {
        if(listener != null) {
            listener.onChanged(event, document, newIndex, oldIndex);
        }
    }

    public void setListener(PagedQueryListener listener) {
        this.listener = listener;
    }

    protected void notifyError(FirebaseFirestoreException e) {
        if (listener != null) {
            listener.onQueryError(e);
        }
    }

    public void restart(Query query) {
        // A next page is attached only when the newest page's snapshot came back full.
        if(hasMore) {
            attachNextPage(query);
        }
    }

    @Override
    public void onEvent(QuerySnapshot data, FirebaseFirestoreException e) {
        if(e != null) {
            notifyError(e);
            return;
        }

        if(data == null) {
            return;
        }

        // Only the most recently attached page decides the cursor and whether more remain.
        boolean lastPage = Integer.valueOf(pageNumber * pageSize).equals(offsets.get(data.getQuery()));

        if(lastPage && !data.isEmpty()) {
            // hasMore turns true for a full page and is cleared only by attachNextPage.
            if (data.size() >= pageSize) {
                hasMore = true;
            }
        }

        if(lastPage && !initialized) {
            if(!data.isEmpty()) {
                // The cursor is the page's last document, taken once per page while initialized is
                // false.
                int index = Math.max(data.size() - 1, 0);
                cursor = data.getDocuments().get(index);
            }

            initialized = true;
        }

        // onDataChanged fires before this snapshot's changes are applied, and even when the
        // snapshot is empty.
        notifyDataChanged();

        for (DocumentChange event: data.getDocumentChanges()) {
            switch (event.getType()) {
                case ADDED:
                    onAdded(event, data.getQuery());
                    break;
                case REMOVED:
                    onRemoved(event, data.getQuery());
                    break;
                case MODIFIED:
                    onModified(event, data.getQuery());
                    break;
            }
        }
    }

    public List<DocumentSnapshot> getDocuments() {
        // Returns the live list, so callers see later changes and their edits change this list.
        return documents;
    }

    protected void notifyDataChanged() {
        if(listener != null) {
            listener.onDataChanged();
        }
    }

    public interface PagedQueryListener {

        // event: 0 added, 1 modified, 2 removed, 3 moved
        void onChanged(int event, DocumentSnapshot document, int newIndex, int oldIndex);

        void onQueryError(FirebaseFirestoreException e);

        void onDataChanged();
    }
}
