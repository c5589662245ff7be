package com.elvivex.veganizeit.firebase;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

/**
 * RecyclerView adapter backed by a {@link ChildEventList}.
 */

public abstract class FirebaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  private Class<T> modelClass;
  protected int layoutId;
  private ChildEventList snapshots;
  private Query query;
  private boolean pendingNotify;

  public FirebaseListAdapter(Class<T> modelClass, int layoutId, Class<VH> viewHolderClass, ChildEventList snapshots) {
    this.modelClass = modelClass;
    this.layoutId = layoutId;
    this.snapshots = snapshots;
    this.pendingNotify = false;
    this.snapshots.setListener(new ChildEventList.ChildListListener() {
      @Override
      public void onItemChanged(int changeType, DataSnapshot snapshot, int newIndex, int previousIndex) {
        switch (changeType) {
          case ChildEventList.ChildListListener.TYPE_ADDED:
            notifyItemInserted(newIndex);
            if (!pendingNotify){
              pendingNotify = true;
              onDataChanged(false);
            }
            break;
          case ChildEventList.ChildListListener.TYPE_CHANGED:
            notifyItemChanged(newIndex);
            if (!pendingNotify){
              pendingNotify = true;
              onDataChanged(false);
            }
            break;
          case ChildEventList.ChildListListener.TYPE_REMOVED:
            notifyItemRemoved(newIndex);
            if (FirebaseListAdapter.this.snapshots.size() <= 0){
              pendingNotify = false;
              onDataChanged(true);
            }
            break;
          case ChildEventList.ChildListListener.TYPE_MOVED:
            notifyItemMoved(previousIndex, newIndex);
            break;
          default:
            throw new IllegalStateException("Incomplete case statement");
        }
      }

      @Override
      public void onError(DatabaseError error) {
        FirebaseListAdapter.this.onError(error);

      }
    });
  }

  public FirebaseListAdapter(Class<T> modelClass, int layoutId, Class<VH> viewHolderClass, Query query, int maxItems) {
    this(modelClass, layoutId, viewHolderClass, new ChildEventList(query, maxItems));
    this.query = query;
  }

  @Override public int getItemCount() { return snapshots.size(); }

  @Override public int getItemViewType(int viewType) {
    return layoutId;
  }

  protected T parseSnapshot(DataSnapshot snapshot) {
    return snapshot.getValue(modelClass);
  }

  @Override public void onBindViewHolder(VH holder, int positon) {
    T item = getItem(positon);
    DataSnapshot snapshot = getSnapshot(positon);
    populateViewHolder(holder, item, positon, snapshot);
  }

  protected abstract void populateViewHolder(VH viewHolder, T model, int position, DataSnapshot snapshot);

  protected void onError(DatabaseError error) {
    Log.w("IFRA", error.getMessage());
  }

  protected abstract void onDataChanged(boolean indicate);

  public boolean containsKey(String key) {
    return snapshots.containsKey(key);
  }

  @Override
  public long getItemId(int position) {
    return snapshots.getItem(position).getKey().hashCode();
  }

  public T getItemByKey(String key) {
      return snapshots.getItemByKey(key) != null ? parseSnapshot(snapshots.getItemByKey(key)) : null;
  }

  public void cleanup() {
    snapshots.cleanup();
  }

  public void startListening() {
    if (snapshots != null) {
      snapshots.listenTo(query);
    }
  }

  public T getItem(int position) {
    return parseSnapshot(snapshots.getItem(position));
  }

  public DataSnapshot getSnapshot(int position) {
    return snapshots.getItem(position);
  }

  public String getItemKey(int position) {
    DataSnapshot snapshot = snapshots.getItem(position);
    return snapshot.getKey();
  }

  public DatabaseReference getItemRef(int position) {
    return snapshots.getItem(position).getRef();
  }

}
