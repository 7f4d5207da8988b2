/*
 * Binds one content item row to a ContentItemPresenterDelegate. The row's root is the
 * ConstraintLayout itself; a click on it calls itemClicked on the presenter set at click time, or
 * does nothing if there is none. setPresenter and invalidateAll set dirty bits and request a
 * rebind. executeBindings then clears the bits and fills title, subtitle and the subtitle's
 * visibility. It also loads the image through HelperDatabindingAdapter with the presenter's error
 * image and applies the content translation to the title. While no presenter is set, the views
 * keep what they show.
 */
package com.velrifen.helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.velrifen.helper.R;
import com.velrifen.helper.contentitem.ContentItemPresenterDelegate;

/**
 * Binding of layout view_content_item, written as the data-binding compiler generates it (no
 * compiler runs in this build): title, subtitle, image and translation come from the presenter,
 * a click on the item calls presenter.itemClicked().
 */
public class ViewContentItemBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout constraintLayout;
    @NonNull
    public final ImageView ivImage;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvSubTitle;
    @Nullable
    protected ContentItemPresenterDelegate mPresenter;
    /**
     * -1 marks every bit dirty before the first pass; executeBindings does not look at which bits
     * are set.
     */
    private long mDirtyFlags = -1;

    protected ViewContentItemBinding(@NonNull View root) {
        super((Object) null, root, 0);
        // A cast, not a lookup: the layout's root must be a ConstraintLayout or construction
        // throws ClassCastException.
        constraintLayout = (ConstraintLayout) root;
        ivImage = root.findViewById(R.id.ivImage);
        tvTitle = root.findViewById(R.id.tvTitle);
        tvSubTitle = root.findViewById(R.id.tvSubTitle);
        setRootTag(root);
        // mPresenter is copied to a local first, so the null check and the call use the same
        // presenter even if setPresenter runs in between.
        constraintLayout.setOnClickListener(v -> {
            ContentItemPresenterDelegate presenter = mPresenter;
            if (presenter != null) presenter.itemClicked();
        });
        // Schedules a first pass. With no presenter yet, that pass only clears the flags.
        invalidateAll();
    }

    @NonNull
    public static ViewContentItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(R.layout.view_content_item, root, false);
        if (attachToRoot && root != null) root.addView(view);
        return new ViewContentItemBinding(view);
    }

    @Nullable
    public ContentItemPresenterDelegate getPresenter() {
        return mPresenter;
    }

    public void setPresenter(@Nullable ContentItemPresenterDelegate presenter) {
        mPresenter = presenter;
        synchronized (this) { mDirtyFlags |= 0x1L; }
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        // Replaces any pending presenter bit, which does not matter since executeBindings reads
        // mPresenter itself.
        synchronized (this) { mDirtyFlags = 0x2L; }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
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
        // Cleared before binding, so a setPresenter during this pass sets its bit again and
        // requests another rebind.
        synchronized (this) { mDirtyFlags = 0; }
        ContentItemPresenterDelegate presenter = mPresenter;
        if (presenter == null) return;
        // Every field is written on each pass, so a recycled row shows nothing left over from the
        // previous item.
        tvTitle.setText(presenter.title());
        tvSubTitle.setText(presenter.subtitle());
        // GONE rather than INVISIBLE, so a hidden subtitle takes no space in the layout.
        tvSubTitle.setVisibility(presenter.isSubtitleVisible() ? View.VISIBLE : View.GONE);
        HelperDatabindingAdapter.loadS3Image(ivImage, presenter.s3Image(), presenter.errorImageResource(), false);
        HelperDatabindingAdapter.setContentTranslation(tvTitle, presenter.contentId(), null);
    }
}
