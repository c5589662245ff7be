// Stand-in for Cloud Firestore (not served here): a document's id and a copy of its fields at one moment.
package com.google.firebase.firestore;

import com.google.firebase.internal.BeanMapper;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** Null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : BeanMapper.toBean(BeanMapper.toPlain(data), valueType);
    }

    Map<String, Object> data() {
        return data;
    }
}
