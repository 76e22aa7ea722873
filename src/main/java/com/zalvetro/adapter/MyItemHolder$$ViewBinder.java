/*
 * Binds the row layout's views onto a MyItemHolder's fields and can undo that binding. bind looks
 * up each required view by id in source, casts it to the field's type and stores it in the target.
 * It then returns an InnerUnbinder that holds the target; calling unbind on it once sets every
 * bound field back to null, and a second call throws.
 */
package com.zalvetro.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvetro.catrecoder.pro.R;

public class MyItemHolder$$ViewBinder<T extends com.zalvetro.adapter.MyItemHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The layout root is stored without a cast because the field is a plain View; the quoted field
    // name only labels the error findRequiredView raises when the id is missing.
    view = finder.findRequiredView(source, R.id.layout, "field 'view'");
    target.view = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.sub, "field 'sub'");
    target.sub = finder.castView(view, R.id.sub, "field 'sub'");
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = finder.castView(view, R.id.time, "field 'time'");
    view = finder.findRequiredView(source, R.id.mark, "field 'mark'");
    target.mark = finder.castView(view, R.id.mark, "field 'mark'");
    // Ids and field names differ from here on: imageView2 feeds type, imageView3 feeds
    // storeImageView and imageView4 feeds cloudImageView.
    view = finder.findRequiredView(source, R.id.imageView2, "field 'type'");
    target.type = finder.castView(view, R.id.imageView2, "field 'type'");
    view = finder.findRequiredView(source, R.id.imageView3, "field 'storeImageView'");
    target.storeImageView = finder.castView(view, R.id.imageView3, "field 'storeImageView'");
    view = finder.findRequiredView(source, R.id.imageView4, "field 'cloudImageView'");
    target.cloudImageView = finder.castView(view, R.id.imageView4, "field 'cloudImageView'");
    view = finder.findRequiredView(source, R.id.quickcontact, "field 'badgeMedium'");
    target.badgeMedium = finder.castView(view, R.id.quickcontact, "field 'badgeMedium'");
    view = finder.findRequiredView(source, R.id.imagecontact, "field 'imageContact'");
    target.imageContact = finder.castView(view, R.id.imagecontact, "field 'imageContact'");
    return unbinder;
  }

  /**
   * Being protected, this can be overridden by a subclass binder to return an InnerUnbinder
   * subclass whose unbind(T) clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.zalvetro.adapter.MyItemHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks an unbinder already used; nulling it after clearing makes unbind
      // single-use and drops the reference to the holder.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.view = null;
      target.title = null;
      target.sub = null;
      target.time = null;
      target.mark = null;
      target.type = null;
      target.storeImageView = null;
      target.cloudImageView = null;
      target.badgeMedium = null;
      target.imageContact = null;
    }
  }
}
