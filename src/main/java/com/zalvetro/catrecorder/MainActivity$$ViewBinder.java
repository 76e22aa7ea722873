/*
 * Connects MainActivity's six public view fields to views in its layout by resource id, and
 * returns an Unbinder that later clears them. bind looks up and casts each view in turn through
 * the Finder. InnerUnbinder keeps the target until unbind is called, then nulls every field
 * exactly once.
 */
package com.zalvetro.catrecorder;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.zalvetro.catrecoder.pro.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
  /**
   * Each lookup passes a field description that the Finder uses when reporting a problem with that
   * field. The unbinder is created first, so a subclass can supply its own through createUnbinder.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.tl_custom, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.tl_custom, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.tabs, "field 'slidingTabLayout'");
    target.slidingTabLayout = finder.castView(view, R.id.tabs, "field 'slidingTabLayout'");
    view = finder.findRequiredView(source, R.id.container, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.container, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.recordingCheckbox, "field 'recordingCheckBox'");
    target.recordingCheckBox = finder.castView(view, R.id.recordingCheckbox, "field 'recordingCheckBox'");
    view = finder.findRequiredView(source, R.id.dl_left, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.dl_left, "field 'mDrawerLayout'");
    view = finder.findRequiredView(source, R.id.lv_left_menu, "field 'lvLeftMenu'");
    target.lvLeftMenu = finder.castView(view, R.id.lv_left_menu, "field 'lvLeftMenu'");
    return unbinder;
  }

  /**
   * This is an overridable hook: a subclass that binds more fields can return an InnerUnbinder
   * subclass that overrides unbind(T).
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target doubles as the used flag: after the first call it is null, so a second call throws
      // instead of clearing the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the same six fields that bind set, so the activity no longer holds the views.
     */
    protected void unbind(T target) {
      target.toolbar = null;
      target.slidingTabLayout = null;
      target.viewPager = null;
      target.recordingCheckBox = null;
      target.mDrawerLayout = null;
      target.lvLeftMenu = null;
    }
  }
}
