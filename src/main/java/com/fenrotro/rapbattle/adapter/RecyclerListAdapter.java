package com.fenrotro.rapbattle.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of items, each with the view holder registered for its class by addViewType.
 * setItemList keeps the list given, so callers refill that list in place and notify.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder> {
    private final List<Class<?>> mItemClasses = new ArrayList<>();
    private final List<ViewHolderFactory<? extends ViewHolder>> mFactories = new ArrayList<>();
    private List<?> mItemList = new ArrayList<>();

    public interface ViewHolderFactory<VH extends ViewHolder> {
        @NonNull VH onCreateViewHolder(@NonNull ViewGroup parent);
    }

    /**
     * Binds one item; views are recycled, so bind sets everything it shows.
     */
    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public abstract void bind(T item, int position);
    }

    /**
     * Items of exactly this class are shown with holders from factory.
     */
    public void addViewType(Class<?> itemClass, ViewHolderFactory<? extends ViewHolder> factory) {
        mItemClasses.add(itemClass);
        mFactories.add(factory);
    }

    public void setItemList(List<?> itemList) {
        mItemList = itemList;
    }

    @Override
    public int getItemViewType(int position) {
        return mItemClasses.indexOf(mItemList.get(position).getClass());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return mFactories.get(viewType).onCreateViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mItemList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }
}
