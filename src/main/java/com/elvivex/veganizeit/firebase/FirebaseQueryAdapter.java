package com.elvivex.veganizeit.firebase;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

/**
 * RecyclerView adapter backed by a {@link ChildListSync} of snapshots.
 */
public abstract class FirebaseQueryAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  protected int layoutId;
  Class<T> modelClass;
  Class<VH> viewHolderClass;
  ChildListSync snapshots;
  private Query query;


  public FirebaseQueryAdapter(Class<T> modelClass, int layoutId, Class<VH> viewHolderClass, ChildListSync snapshots) {
    this.modelClass = modelClass;
    this.layoutId = layoutId;
    this.viewHolderClass = viewHolderClass;
    this.snapshots = snapshots;
    this.snapshots.setListener(new ChildListSync.ChangeListener() {
      @Override
      public void onItemChanged(int changeType, DataSnapshot snapshot, int index, int oldIndex) {
        switch (changeType) {
          case 0:
            notifyItemInserted(index);
            break;
          case 1:
            notifyItemChanged(index);
            break;
          case 2:
            notifyItemRemoved(index);
            break;
          case 3:
            notifyItemMoved(oldIndex, index);
            break;
          default:
            throw new IllegalStateException("Incomplete case statement");
        }
      }

      @Override
      public void onError(DatabaseError error) {
        FirebaseQueryAdapter.this.onError(error);
      }
    });
  }

  public FirebaseQueryAdapter(Class<T> modelClass, int layoutId, Class<VH> viewHolderClass, Query query, DatabaseReference rootRef, int maxItems) {
    this(modelClass, layoutId, viewHolderClass, new ChildListSync(query, rootRef, maxItems));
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
    populateViewHolder(holder, item, positon);
  }

  protected abstract void populateViewHolder(VH viewHolder, T model, int position);

  protected void onError(DatabaseError error) {
    Log.w("IFIRA", error.getMessage());
  }

  @Override public long getItemId(int position) {
    return snapshots.getItem(position).getKey().hashCode();
  }

  public void cleanup() {
    snapshots.detach();
  }

  public void startListening() {
    if (snapshots != null) {
      snapshots.setQuery(query);
    }
  }

  public T getItem(int position) {
    return parseSnapshot(snapshots.getItem(position));
  }

  public DatabaseReference getItemRef(int position) {
    return snapshots.getItem(position).getRef();
  }

}
