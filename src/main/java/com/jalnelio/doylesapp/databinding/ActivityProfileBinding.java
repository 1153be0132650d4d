/*
 * Binds the profile editing layout: bind resolves the toolbar, avatar image, two text fields and
 * save button under a LinearLayout root and stores them in final public fields. inflate creates
 * the view tree from activity_profile and delegates to bind. bind checks in the order toolbar,
 * iv_avatar, et_name, et_status, btn_save and stops at the first id it cannot find, throwing a
 * NullPointerException that names that id's resource.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_profile.xml} — the toolbar, the avatar, the name and status fields
 * and the save button.
 */
public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etStatus;

  @NonNull
  public final Button btnSave;

  /**
   * Private, so the only instances are the ones bind returns after every lookup has succeeded.
   */
  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar,
      @NonNull ImageView ivAvatar, @NonNull EditText etName, @NonNull EditText etStatus,
      @NonNull Button btnSave) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.ivAvatar = ivAvatar;
    this.etName = etName;
    this.etStatus = etStatus;
    this.btnSave = btnSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from its XML attributes and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attachToParent false and added separately, so a true flag
    // with a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so when a lookup returns null and breaks out, id still names
    // the view that was missing.
    int id;
    // The labelled block lets any failed lookup jump straight to the error code below without
    // nesting the checks.
    missingId: {
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_status;
      EditText etStatus = ViewBindings.findChildViewById(rootView, id);
      if (etStatus == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other root fails this cast with ClassCastException,
      // but only after all five lookups have succeeded.
      return new ActivityProfileBinding((LinearLayout) rootView, toolbar, ivAvatar, etName,
          etStatus, btnSave);
    }
    // If et_name is absent, toolbar and iv_avatar are found, the break leaves id at R.id.et_name,
    // and the message names it; et_status and btn_save are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
