package com.elvivex.veganizeit.firebase;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Scroll listener that requests the next page when the end of the list comes near.
 */


public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
  private int visibleThreshold = 2;
  // The current offset index of data you have loaded
  private int currentPage = 0;
  // The total number of items in the dataset after the last load
  private int previousTotal = 0;
  private boolean loading = true;
  private int startPage = 0;
  RecyclerView.LayoutManager layoutManager;


  public PaginationScrollListener(LinearLayoutManager layoutManager){
    this.layoutManager = layoutManager;
  }

  public PaginationScrollListener(StaggeredGridLayoutManager layoutManager){
    this.layoutManager = layoutManager;
    visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
  }

  public int findMax(int[] lastVisiblePositions) {
    int max = 0;
    for (int i = 0; i < lastVisiblePositions.length; i++) {
      if (i == 0) {
        max = lastVisiblePositions[i];
      } else if (lastVisiblePositions[i] > max) {
        max = lastVisiblePositions[i];
      }
    }
    return max;
  }

  @Override
  public void onScrolled(RecyclerView view, int dx, int dy) {
    int lastVisibleItemPosition = 0;
    int totalItemCount = layoutManager.getItemCount();
    if (layoutManager instanceof StaggeredGridLayoutManager){
      int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions((int[])null);
      // get maximum element within the list
      lastVisibleItemPosition = findMax(lastVisibleItemPositions);
    }else if (layoutManager instanceof GridLayoutManager){
      lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
    }else if (layoutManager instanceof LinearLayoutManager){
      lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    }
    if (totalItemCount < previousTotal) {
      this.currentPage = this.startPage;
      this.previousTotal = totalItemCount;
      if (totalItemCount == 0) { this.loading = true; }
    }
    // If it's still loading, we check to see if the dataset count has
    // changed, if so we conclude it has finished loading and update the current page
    // number and total item count.
    if (loading && (totalItemCount > previousTotal)) {
      loading = false;
      previousTotal = totalItemCount;
    }
    // If it isn't currently loading, we check to see if we have breached
    // the visibleThreshold and need to reload more data.
    // If we do need to reload some more data, we execute onLoadMore to fetch the data.
    if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
      currentPage++;
      onLoadMore(currentPage, totalItemCount, view);
      loading = true;
    }
  }

  //Defines the process for actually loading more data based on page
  public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
