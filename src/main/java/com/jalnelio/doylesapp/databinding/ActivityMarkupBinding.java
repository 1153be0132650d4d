/*
 * Binds the markup editing screen: three buttons, a row LinearLayout and a FrameLayout container,
 * all under a LinearLayout root. inflate creates the views from activity_markup, and bind resolves
 * the five required ids in a fixed order. A missing id aborts bind with a NullPointerException
 * that names it. colorRow and markupContainer are exposed only as plain layouts, so what they hold
 * is left to the code that uses this binding.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_markup.xml}: the container the markup view is added to, the colour
 * row and the cancel / undo / send buttons.
 */
public final class ActivityMarkupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMarkupCancel;

  @NonNull
  public final Button btnMarkupSend;

  @NonNull
  public final Button btnUndo;

  /**
   * bind checks only that a LinearLayout with this id exists, not what children it has; an empty
   * row passes.
   */
  @NonNull
  public final LinearLayout colorRow;

  /**
   * Typed as FrameLayout only; bind does not inspect its children, so an empty container is valid.
   */
  @NonNull
  public final FrameLayout markupContainer;

  private ActivityMarkupBinding(@NonNull LinearLayout rootView, @NonNull Button btnMarkupCancel,
      @NonNull Button btnMarkupSend, @NonNull Button btnUndo, @NonNull LinearLayout colorRow,
      @NonNull FrameLayout markupContainer) {
    this.rootView = rootView;
    this.btnMarkupCancel = btnMarkupCancel;
    this.btnMarkupSend = btnMarkupSend;
    this.btnUndo = btnUndo;
    this.colorRow = colorRow;
    this.markupContainer = markupContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with a null parent and false: the root is neither
   * attached nor given layout params from a parent.
   */
  @NonNull
  public static ActivityMarkupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMarkupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.activity_markup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMarkupBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the view that was absent.
    missingId: {
      // With btn_markup_cancel missing, this first check breaks out at once, so no other view is
      // looked up and the message names btn_markup_cancel even if others are missing too.
      id = R.id.btn_markup_cancel;
      Button btnMarkupCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkupCancel == null) {
        break missingId;
      }

      id = R.id.btn_markup_send;
      Button btnMarkupSend = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkupSend == null) {
        break missingId;
      }

      id = R.id.btn_undo;
      Button btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      // The LinearLayout type is enforced by this assignment's implicit cast, so a different
      // container class with the color_row id throws ClassCastException here.
      id = R.id.color_row;
      LinearLayout colorRow = ViewBindings.findChildViewById(rootView, id);
      if (colorRow == null) {
        break missingId;
      }

      id = R.id.markup_container;
      FrameLayout markupContainer = ViewBindings.findChildViewById(rootView, id);
      if (markupContainer == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ActivityMarkupBinding((LinearLayout) rootView, btnMarkupCancel, btnMarkupSend,
          btnUndo, colorRow, markupContainer);
    }
    // getResourceName throws Resources.NotFoundException for an id that has no resource entry, and
    // that exception then replaces the NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
