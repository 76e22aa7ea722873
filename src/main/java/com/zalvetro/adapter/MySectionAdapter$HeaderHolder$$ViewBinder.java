/*
 * Binds a section header's title text and layout root onto a MySectionAdapter.HeaderHolder. It
 * returns an unbinder that nulls both fields once; a second unbind throws IllegalStateException.
 */
package com.zalvetro.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvetro.catrecoder.pro.R;

public class MySectionAdapter$HeaderHolder$$ViewBinder<T extends MySectionAdapter.HeaderHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted field name when an id is absent from the header
    // layout; the root is stored uncast as a plain View.
    view = finder.findRequiredView(source, R.id.header_title, "field 'txtViewTitle'");
    target.txtViewTitle = finder.castView(view, R.id.header_title, "field 'txtViewTitle'");
    view = finder.findRequiredView(source, R.id.layout, "field 'view'");
    target.view = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MySectionAdapter.HeaderHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.txtViewTitle = null;
      target.view = null;
    }
  }
}
