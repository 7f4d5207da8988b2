/*
 * Binds the recycler of the content-category list layout to a ContentCategoryFragmentPresenter.
 * setPresenter and invalidateAll set bits in mDirtyFlags and ask the base class for a rebind.
 * executeBindings then clears the flags and, once a presenter is set, gives the recycler that
 * presenter's layout manager and adapter. While no presenter is set, the recycler keeps whatever
 * it had.
 */
package com.velrifen.helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.velrifen.helper.R;
import com.velrifen.helper.products.contentcategory.ContentCategoryFragmentPresenter;

/**
 * Binding of layout fragment_content_category_list, written as the data-binding compiler
 * generates it: the presenter's adapter and layout manager are bound to the recycler.
 */
public class FragmentContentCategoryListBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView recycler;
    @Nullable
    protected ContentCategoryFragmentPresenter mPresenter;
    /**
     * Starts at -1 so every bit reads as dirty before the first pass. Bit 0x1 marks a new
     * presenter and 0x2 a full invalidation, but executeBindings ignores which bits are set.
     */
    private long mDirtyFlags = -1;

    protected FragmentContentCategoryListBinding(@NonNull View root) {
        super((Object) null, root, 0);
        recycler = root.findViewById(R.id.recycler);
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static FragmentContentCategoryListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(R.layout.fragment_content_category_list, root, false);
        if (attachToRoot && root != null) root.addView(view);
        return new FragmentContentCategoryListBinding(view);
    }

    @Nullable
    public ContentCategoryFragmentPresenter getPresenter() {
        return mPresenter;
    }

    public void setPresenter(@Nullable ContentCategoryFragmentPresenter presenter) {
        mPresenter = presenter;
        synchronized (this) { mDirtyFlags |= 0x1L; }
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        // Overwrites rather than ORs, so a pending presenter bit is dropped here. executeBindings
        // reads mPresenter directly, so the new presenter is still bound.
        synchronized (this) { mDirtyFlags = 0x2L; }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True from construction until the first executeBindings, and again after each
        // setPresenter or invalidateAll.
        synchronized (this) { return mDirtyFlags != 0; }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No BR ids exist without the compiler; the presenter is set through setPresenter.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are cleared before the views are touched. A setPresenter on another thread
        // during this pass sets its bit again and requests another rebind.
        synchronized (this) { mDirtyFlags = 0; }
        ContentCategoryFragmentPresenter presenter = mPresenter;
        if (presenter == null) return;
        // Layout manager before adapter, in that order, on every pass.
        recycler.setLayoutManager(presenter.getLayoutManager());
        recycler.setAdapter(presenter.getAdapter());
    }
}
