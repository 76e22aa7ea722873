/*
 * Binds LayoutManager's noDataTextView and recyclerView to the views with ids textView1 and
 * recyclerView found under source. It returns an unbinder that sets both fields back to null.
 */
package com.zalvetro.manager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvetro.catrecoder.pro.R;

public class LayoutManager$$ViewBinder<T extends LayoutManager> implements ViewBinder<T> {

  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    LayoutManager$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the view is missing and names the field in its message. castView
    // then casts the view to the field's type.
    view = finder.findRequiredView(source, R.id.textView1, "field 'noDataTextView'");
    target.noDataTextView = finder.castView(view, R.id.textView1, "field 'noDataTextView'");
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends LayoutManager> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // unbind works only once. target is cleared after the first call, so a second call throws
      // IllegalStateException.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * The per-field clearing sits in this protected method, so a subclass can override it and
     * clear more fields.
     */
    protected void unbind(T target) {
      target.noDataTextView = null;
      target.recyclerView = null;
    }
  }
}
