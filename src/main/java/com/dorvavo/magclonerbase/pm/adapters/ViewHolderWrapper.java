/*
 * Generic RecyclerView holder that returns its item view cast to T and keeps the parent ViewGroup
 * it was created with.
 */
package com.dorvavo.magclonerbase.pm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolderWrapper<T> extends RecyclerView.ViewHolder{

    private T view;
    private ViewGroup parent;

    public ViewHolderWrapper(View itemView, ViewGroup parent) {
        super(itemView);
        this.view = (T) itemView;
        this.parent = parent;
    }

    public T getView(){
        return view;
    }

    public ViewGroup getParent(){
        return parent;
    }

}
