/*
 * Connects the GIF picker layout to code: inflate turns activity_gif_picker into views, and bind
 * finds the search field, spinner, results list, toolbar and empty text under the LinearLayout
 * root. bind checks the ids one by one and stops at the first view it cannot find, throwing a
 * NullPointerException that names it. Only a full set of found views reaches the private
 * constructor, so every public field of a returned binding holds a view.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_gif_picker.xml}: toolbar, search field, results grid, spinner and
 * empty text.
 */
public final class ActivityGifPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvEmpty;

  private ActivityGifPickerBinding(@NonNull LinearLayout rootView, @NonNull EditText etSearch,
      @NonNull ProgressBar progress, @NonNull RecyclerView recycler,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.progress = progress;
    this.recycler = recycler;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
  }

  /**
   * The LinearLayout return type relies on the same root type that the cast in bind requires.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGifPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from the XML; use the other overload
    // with a parent when those attributes matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGifPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.activity_gif_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGifPickerBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that it is still in scope, holding the last id tried,
    // when a break lands on the throw below.
    int id;
    // id is set before each lookup, so after a break it names the view that was absent.
    missingId: {
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      // The lookup matches by id alone; the type is enforced by the implicit cast on this
      // assignment, so a view of another class carrying this id fails with ClassCastException
      // rather than the missing-view message.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ActivityGifPickerBinding((LinearLayout) rootView, etSearch, progress, recycler,
          toolbar, tvEmpty);
    }
    // If et_search is found but progress is not, id still holds R.id.progress here, so the
    // exception text ends with that entry's resource name and recycler, toolbar and tv_empty are
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
