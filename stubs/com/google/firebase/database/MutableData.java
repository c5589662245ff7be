// Stand-in for Firebase Realtime Database (not served here): the value a transaction reads and replaces.
package com.google.firebase.database;

import com.google.firebase.internal.BeanMapper;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Repo.toJava(node, true);
    }

    public <T> T getValue(Class<T> valueType) {
        return BeanMapper.toBean(Repo.toJava(node, false), valueType);
    }

    public void setValue(Object value) {
        node = Repo.normalize(value);
    }
}
